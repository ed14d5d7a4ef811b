/* Stand-in for the Kingdee Cosmic platform: loads copies of entity-store rows (whole rows, whatever fields are named) and makes new ones. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.EntityStore;
import kd.bos.standin.data.Metadata;
import kd.bos.standin.data.Query;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new row of the entity: a whole-number key reads 0 until it is saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        MainEntityType type = Metadata.type(entityName);
        DynamicObject object = new DynamicObject(type);
        ISimpleProperty key = type.getPrimaryKey();
        if (key != null && key.getPropertyType() == Long.class) {
            object.set("id", 0L);
        }
        return object;
    }

    /**
     * The selectProperties argument is ignored here, and whole rows come back with every field
     * set, whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * Here too selectProperties is ignored. The query runs on id alone, and a bill matched through
     * several entry rows is kept once, in the order the query gives.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] row : Query.run(entityName, "id", filters, orderBy, top).rows) {
            if (rows.stream().noneMatch(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(row[0])))) {
                rows.add(EntityStore.load(entityName, row[0]));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = EntityStore.load(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.load(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * This stub keeps no cache. Each FromCache variant reads the store afresh and returns a copy,
     * so it sees rows saved earlier in the same run.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        EntityStore.load(entityName, filters).forEach(row -> rows.put(row.getPkValue(), row));
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = EntityStore.load(entityName, pk);
            if (row != null) {
                rows.put(row.getPkValue(), row);
            }
        }
        return rows;
    }
}
