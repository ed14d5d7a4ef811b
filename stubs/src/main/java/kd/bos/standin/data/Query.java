/* Stand-in for the Kingdee Cosmic platform: ORM queries over the entity store: projections, one flat row per matching entry row, order by, top. */
package kd.bos.standin.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {

    /** Column names (alias, else the path as written) and the rows, one value per column. */
    public final String[] names;
    public final String[] paths;
    public final List<Object[]> rows = new ArrayList<>();
    private final String entity;

    private Query(String entity, String selectFields) {
        this.entity = entity;
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : (selectFields == null ? "" : selectFields).split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                paths.add(parts[0].trim());
                names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
            }
        }
        this.names = names.toArray(new String[0]);
        this.paths = paths.toArray(new String[0]);
    }

    public static Query run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query query = new Query(entity, selectFields);
        List<Object[]> sortKeys = new ArrayList<>();
        String[][] orders = orders(orderBy);
        // Rows come from the in-memory entity store and are filtered, ordered and cut to `top`
        // here in Java, unlike the platform's ORM query, which runs against its database.
        for (DynamicObject row : EntityStore.rows(entity)) {
            if (!EntityStore.matches(row, filters)) {
                continue;
            }
            String key = query.expandedEntry(row);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (key != null) {
                entryRows.addAll(row.getDynamicObjectCollection(key));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (entryRow == null || matches(row, filters, key, entryRow)) {
                    query.rows.add(query.project(row, query.paths, key, entryRow));
                    String[] orderPaths = Arrays.stream(orders).map(o -> o[0]).toArray(String[]::new);
                    sortKeys.add(query.project(row, orderPaths, key, entryRow));
                }
            }
        }
        if (orders.length > 0) {
            Integer[] index = new Integer[query.rows.size()];
            Arrays.setAll(index, i -> i);
            Arrays.sort(index, comparator(sortKeys, orders));
            List<Object[]> sorted = new ArrayList<>();
            for (Integer i : index) {
                sorted.add(query.rows.get(i));
            }
            query.rows.clear();
            query.rows.addAll(sorted);
        }
        while (top > 0 && query.rows.size() > top) {
            query.rows.remove(query.rows.size() - 1);
        }
        return query;
    }

    private static String[][] orders(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return new String[0][];
        }
        return Arrays.stream(orderBy.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(s -> s.split("\\s+")).toArray(String[][]::new);
    }

    private static Comparator<Integer> comparator(List<Object[]> keys, String[][] orders) {
        return (a, b) -> {
            for (int i = 0; i < orders.length; i++) {
                Object left = keys.get(a)[i];
                Object right = keys.get(b)[i];
                Integer order = left == null ? (right == null ? 0 : -1) : right == null ? 1 : Values.compare(left, right);
                if (order != null && order != 0) {
                    return orders[i].length > 1 && "desc".equalsIgnoreCase(orders[i][1]) ? -order : order;
                }
            }
            return 0;
        };
    }

    /** The entry (or multi-basedata field) that a dotted column goes through, if any. */
    private String expandedEntry(DynamicObject row) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && row.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters, String key, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(path -> values(row, path, key, entryRow))) {
                    return false;
                }
            }
        }
        return true;
    }

    private Object[] project(DynamicObject row, String[] columns, String key, DynamicObject entryRow) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            List<Object> found = values(row, columns[i], key, entryRow);
            values[i] = found.isEmpty() ? null : found.get(0);
        }
        return values;
    }

    /** Every value at the path: through references, and through every row of an entry (only the bound row of entry `key`). */
    public static List<Object> values(DynamicObject row, String path, String key, DynamicObject entryRow) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object object : current) {
                if (object instanceof DynamicObject) {
                    Object value = i == 0 && parts[0].equals(key) ? entryRow : ((DynamicObject) object).get(parts[i]);
                    if (value instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) value);
                    } else {
                        next.add(value);
                    }
                } else {
                    next.add(object != null && "id".equals(parts[i]) ? object : null);
                }
            }
            current = next;
        }
        current.replaceAll(Values::plain);
        return current;
    }

    public RowMeta rowMeta() {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], dataType(i));
        }
        return new RowMeta(fields);
    }

    /** From the declared (or inferred) property at the path, else from the values found. */
    private DataType dataType(int column) {
        DynamicObjectType type = Metadata.type(entity);
        DynamicProperty property = null;
        for (String part : paths[column].split("\\.")) {
            if (type == null) {
                property = null;
                break;
            }
            property = type.getProperty(part);
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType()
                    : property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getComplexType() : null;
        }
        if (property instanceof DynamicComplexProperty) {
            property = type == null ? null : (DynamicProperty) type.getPrimaryKey();
        }
        Class<?> javaType = property == null ? null : property.getPropertyType();
        for (int i = 0; javaType == null && i < rows.size(); i++) {
            javaType = rows.get(i)[column] == null ? null : rows.get(i)[column].getClass();
        }
        return dataType(javaType);
    }

    private static DataType dataType(Class<?> javaType) {
        if (javaType == Long.class || javaType == Integer.class) {
            return DataType.LongType;
        }
        if (javaType != null && (BigDecimal.class.isAssignableFrom(javaType) || Number.class.isAssignableFrom(javaType))) {
            return DataType.BigDecimalType;
        }
        if (javaType != null && Date.class.isAssignableFrom(javaType)) {
            return DataType.DateType;
        }
        return javaType == Boolean.class ? DataType.BooleanType : DataType.StringType;
    }
}
