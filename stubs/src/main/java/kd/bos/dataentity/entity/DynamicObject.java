/* Stand-in for the Kingdee Cosmic platform: an entity row held in a map; a basedata field keeps the id and reads as the referenced row. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.standin.data.EntityStore;
import kd.bos.standin.data.MulBasedataProp;
import kd.bos.standin.data.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stand-in only: the stored values (a reference as its id, as set). */
    public Map<String, Object> rawValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A stored name first; then "a.b" through references and (first) entry rows; then "ref_id" as the reference's id. */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return read(name, values.get(name));
        }
        DynamicProperty property = type.getProperty(name);
        if (property instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (property != null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof List) {
                head = ((List<?>) head).isEmpty() ? null : ((List<?>) head).get(0);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            Object ref = values.containsKey(base) ? values.get(base) : null;
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // A name that is not stored, not declared and matches no path gives null in this stub. The
        // platform's DynamicObject throws for a property that its type does not have.
        return null;
    }

    private Object read(String name, Object raw) {
        DynamicProperty property = type.getProperty(name);
        if (raw == null || raw instanceof DynamicObject || !(property instanceof BasedataProp)) {
            return raw;
        }
        String entity = property instanceof ItemClassProp
                ? getString(((ItemClassProp) property).getTypePropName())
                : ((BasedataProp) property).getBaseEntityId();
        if (entity == null || entity.isEmpty()) {
            return raw;
        }
        return Values.isEmptyId(raw) ? null : EntityStore.find(entity, raw);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && !values.containsKey(name) && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        // a multi-language value is always held as an OrmLocaleValue
        if (value instanceof String && property instanceof VarcharProp && ((VarcharProp) property).isMultiLang()) {
            value = OrmLocaleValue.of((String) value);
        } else if (value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            value = new OrmLocaleValue((LocaleString) value);
        }
        // Any name is stored here, whether its type declares it or not. The platform's
        // DynamicObject throws when its type has no property of that name.
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return Values.plain(value) == null ? null : Values.plain(value).toString();
    }

    public long getLong(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** An entry never set reads as a new empty collection of the entry's row type, kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value == null && name.indexOf('.') > 0 && type.getProperty(name) == null) {
            Object nested = get(name);
            return nested instanceof DynamicObjectCollection ? (DynamicObjectCollection) nested : null;
        }
        if (value != null) {
            return null;
        }
        DynamicProperty property = type.getProperty(name);
        DynamicObjectType itemType = property instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) property).getItemType() : new DynamicObjectType(name);
        DynamicObjectCollection rows = property instanceof MulBasedataProp
                ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + EntityStore.toJson(this);
    }
}
