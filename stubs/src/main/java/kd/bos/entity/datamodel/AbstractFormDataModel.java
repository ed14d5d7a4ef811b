/* Stand-in for the Kingdee Cosmic platform: a form's data model over one DynamicObject of the form's entity type, with entry rows; value changes go to the plug-ins. */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.VarcharProp;
import kd.bos.standin.data.MulBasedataProp;
import kd.bos.standin.data.Values;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType entityType;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType entityType, DynamicObject dataEntity) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
    }

    /** Told before a plug-in's or user's change is made (not while initializing). */
    protected abstract void beforePropertyChanged(PropertyChangedArgs args);

    /** Told after the change is made. */
    protected abstract void propertyChanged(PropertyChangedArgs args);

    /** Told of every value set (changed or not, initializing or not) and every row made or removed. */
    protected abstract void record(String action, String key, int row, Object data);

    public MainEntityType getEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = entityType.findProperty(key);
        return property != null ? property : entityType.getAllFields().get(key);
    }

    /** The entry whose rows hold this field, or null for a header field. */
    private String entryOf(String key) {
        if (entityType.findProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> entity : entityType.getAllEntities().entrySet()) {
            if (entity.getValue() != entityType && entity.getValue().findProperty(key) != null) {
                return entity.getKey();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject owner = dataEntity;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            owner = rows.get(row);
        } else {
            row = 0;
        }
        Object converted = convert(owner, key, value);
        record("setValue", key, entry == null ? -1 : row, converted);
        Object oldValue = owner.get(key);
        if (initDepth > 0) {
            owner.set(key, converted);
            return;
        }
        DynamicObject probe = new DynamicObject(owner.getDataEntityType());
        probe.set(key, converted);
        Object newValue = probe.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        IDataEntityProperty property = getProperty(key);
        beforePropertyChanged(new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(row, newValue, oldValue)}));
        owner.set(key, converted);
        dataChanged = true;
        propertyChanged(new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(row, owner.get(key), oldValue)}));
    }

    // A value in the type of its property: numbers, dates, yes/no and texts as declared; multi-basedata as rows.
    private static Object convert(DynamicObject owner, String key, Object value) {
        DynamicProperty property = owner.getDataEntityType().getProperty(key);
        if (value == null || property == null) {
            return value;
        }
        if (property instanceof MulBasedataProp) {
            if (value instanceof MulBasedataDynamicObjectCollection) {
                return value;
            }
            MulBasedataProp mul = (MulBasedataProp) property;
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(mul.getItemType(), owner);
            for (Object item : Values.many(value)) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item);
            }
            return rows;
        }
        Class<?> type = property.getPropertyType();
        if (type == BigDecimal.class) {
            return Values.toBigDecimal(value);
        }
        if (type == Long.class) {
            BigDecimal number = Values.toBigDecimal(value);
            return number == null ? null : number.longValue();
        }
        if (type == Integer.class) {
            BigDecimal number = Values.toBigDecimal(value);
            return number == null ? null : number.intValue();
        }
        if (type == Boolean.class) {
            return Values.toBoolean(value);
        }
        if (type == Date.class) {
            return Values.toDate(value);
        }
        if (type == String.class && !(property instanceof VarcharProp && ((VarcharProp) property).isMultiLang())
                && !(value instanceof String)) {
            return String.valueOf(Values.plain(value));
        }
        return value;
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof List || right instanceof List) {
            return left instanceof List && right instanceof List && keys(left).equals(keys(right));
        }
        return left == null ? right == null : right != null && Values.same(left, right);
    }

    // Multi-basedata rows by the id they refer to, other rows by their own id.
    private static List<Object> keys(Object list) {
        List<Object> keys = new ArrayList<>();
        for (Object item : (List<?>) list) {
            Object key = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).rawValues().containsKey("fbasedataid")) {
                key = ((DynamicObject) item).rawValues().get("fbasedataid");
            }
            keys.add(Values.plain(key));
        }
        return keys;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The focused row: the one last chosen or made, else the first; -1 when the entry is empty. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int row = insertRows(entryKey, getEntryRowCount(entryKey), 1)[0];
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return insertRows(entryKey, getEntryRowCount(entryKey), count);
    }

    /** New rows with the setter's columns, set without change events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                for (String field : values.getFields()) {
                    setValue(field, values.getValue(field, i), rows[i]);
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    /** New rows after the given row (at the start of an empty entry). */
    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        int size = getEntryRowCount(entryKey);
        return insertRows(entryKey, size == 0 ? 0 : Math.min(Math.max(row + 1, 0), size), count);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return insertRows(entryKey, Math.min(Math.max(row, 0), getEntryRowCount(entryKey)), 1)[0];
    }

    /**
     * No add-row events reach plug-ins in this stub, unlike the platform model, which tells its
     * listeners after rows are added. Only record hears of the new rows.
     */
    private int[] insertRows(String entryKey, int at, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        int[] made = new int[Math.max(count, 0)];
        for (int i = 0; i < made.length; i++) {
            rows.add(at + i, new DynamicObject(rowType));
            made[i] = at + i;
        }
        record("insertEntryRows", entryKey, at, made.length);
        return made;
    }

    /**
     * No delete-row events reach plug-ins in this stub, unlike the platform model, which raises
     * them around a row's removal. Only record hears of it.
     */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            record("deleteEntryRow", entryKey, row, null);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        record("deleteEntryData", entryKey, -1, null);
    }
}
