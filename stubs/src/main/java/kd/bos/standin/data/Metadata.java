/* Stand-in for the Kingdee Cosmic platform: entity types built from the data file's declared fields, else inferred from its rows. */
package kd.bos.standin.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.standin.StandinData;

// data-file section "metadata": {"entity": {"name": "caption", "kind": "bill|basedata|main", "fields": {"key": {"type":
// "text|long|decimal|date|boolean|combo|mulcombo|basedata|mulbasedata|multilang|entry|itemclass|itemclasstype",
// "name": "caption", "items": [{"value","name"[,"imageKey","visible"]}], "entity": "refEntity", "typeField": "itemclasstype key", "fields": {...}}}}}
public final class Metadata {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        StandinData.onLoad(TYPES::clear);
    }

    private Metadata() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject declared = StandinData.section("metadata").getJSONObject(entity);
            // Without a declaration, the type is guessed from the sample values in the data file's
            // rows, unlike the platform, which takes an entity's type from its published form
            // metadata rather than from stored data.
            type = declared != null ? declared(entity, declared) : infer(entity, EntityStore.dataRows(entity));
            TYPES.put(entity, type);
        }
        return type;
    }

    /** An entity is known when the data file declares it or holds (or a run saved) rows of it. */
    public static boolean exists(String entity) {
        return StandinData.section("metadata").containsKey(entity) || !EntityStore.rows(entity).isEmpty();
    }

    /** A type from a declaration in the "metadata" format (also a form's own fields); not cached. */
    public static MainEntityType declared(String entity, JSONObject declared) {
        JSONObject fields = declared.getJSONObject("fields") == null ? new JSONObject() : declared.getJSONObject("fields");
        String kind = declared.getString("kind");
        MainEntityType type = "bill".equals(kind) || (kind == null && fields.containsKey("billno"))
                ? new BillEntityType(entity) : "main".equals(kind) ? new MainEntityType(entity) : new BasedataEntityType(entity);
        declareFields(type, fields, false);
        return type;
    }

    private static void declareFields(DynamicObjectType owner, JSONObject fields, boolean inEntry) {
        if (!fields.containsKey("id")) {
            owner.addProperty(new LongProp("id"));
        }
        if (inEntry && !fields.containsKey("seq")) {
            owner.addProperty(new LongProp("seq"));
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            JSONObject field = entry.getValue() instanceof JSONObject ? (JSONObject) entry.getValue()
                    : new JSONObject().fluentPut("type", entry.getValue());
            DynamicProperty property = declareField(owner, entry.getKey(), field, inEntry);
            if (field.getString("name") != null) {
                property.setDisplayName(new LocaleString(field.getString("name")));
            }
            owner.addProperty(property);
        }
    }

    private static DynamicProperty declareField(DynamicObjectType owner, String key, JSONObject field, boolean inEntry) {
        String kind = field.getString("type") == null ? "text" : field.getString("type");
        switch (kind) {
            case "entry":
                EntityType item = inEntry ? new SubEntryType(key) : new EntityType(key);
                item.setParent(owner);
                JSONObject fields = field.getJSONObject("fields");
                declareFields(item, fields == null ? new JSONObject() : fields, true);
                return new EntryProp(key, item);
            case "basedata":
                return new BasedataProp(key, field.getString("entity"), null);
            case "mulbasedata":
                MulBasedataProp mulBasedata = new MulBasedataProp(key, field.getString("entity"));
                mulBasedata.getItemType().setParent(owner);
                return mulBasedata;
            case "itemclass":
                return new ItemClassProp(key, field.getString("typeField"));
            case "itemclasstype":
                return new ItemClassTypeProp(key);
            case "combo":
            case "mulcombo":
                List<ValueMapItem> items = new ArrayList<>();
                JSONArray declaredItems = field.getJSONArray("items");
                for (int i = 0; declaredItems != null && i < declaredItems.size(); i++) {
                    JSONObject item2 = declaredItems.getJSONObject(i);
                    items.add(new ValueMapItem(item2.getString("imageKey"), item2.getString("value"),
                            new LocaleString(item2.getString("name")), !Boolean.FALSE.equals(item2.getBoolean("visible"))));
                }
                return "combo".equals(kind) ? new ComboProp(key, items) : new MulComboProp(key, items);
            case "long":
                return new LongProp(key);
            case "decimal":
                return new FieldProp(key, BigDecimal.class);
            case "date":
                return new DateProp(key);
            case "boolean":
                return new BooleanProp(key);
            case "multilang":
                return new VarcharProp(key, true);
            default:
                return new VarcharProp(key, false);
        }
    }

    private static MainEntityType infer(String entity, List<JSONObject> rows) {
        boolean bill = rows.stream().anyMatch(row -> row.containsKey("billno"));
        MainEntityType type = bill ? new BillEntityType(entity) : new BasedataEntityType(entity);
        inferFields(type, rows, false);
        return type;
    }

    private static void inferFields(DynamicObjectType owner, List<JSONObject> rows, boolean inEntry) {
        Map<String, List<Object>> samples = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            row.forEach((key, value) -> samples.computeIfAbsent(key, k -> new ArrayList<>()).add(value));
        }
        if (!samples.containsKey("id")) {
            owner.addProperty(new LongProp("id"));
        }
        samples.forEach((key, values) -> owner.addProperty(inferField(owner, key, values, inEntry)));
    }

    private static DynamicProperty inferField(DynamicObjectType owner, String key, List<Object> values, boolean inEntry) {
        Object sample = values.stream().filter(v -> v != null).findFirst().orElse(null);
        if (sample instanceof JSONArray) {
            List<JSONObject> objects = objects(values);
            if (objects.isEmpty() && !((JSONArray) sample).isEmpty()) {
                return new DynamicProperty(key, Object.class);
            }
            EntityType item = inEntry ? new SubEntryType(key) : new EntityType(key);
            item.setParent(owner);
            inferFields(item, objects, true);
            return new EntryProp(key, item);
        }
        if (sample instanceof JSONObject) {
            if (isLocale((JSONObject) sample)) {
                return new VarcharProp(key, true);
            }
            DynamicObjectType inline = new DynamicObjectType(key);
            inferFields(inline, objects(values), false);
            return new BasedataProp(key, null, inline);
        }
        if (sample instanceof Boolean) {
            return new BooleanProp(key);
        }
        if (sample instanceof Integer || sample instanceof Long) {
            return new LongProp(key);
        }
        if (sample instanceof Number) {
            return new FieldProp(key, BigDecimal.class);
        }
        return new VarcharProp(key, false);
    }

    private static List<JSONObject> objects(List<Object> values) {
        List<JSONObject> objects = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof JSONObject) {
                objects.add((JSONObject) value);
            } else if (value instanceof JSONArray) {
                for (Object element : (JSONArray) value) {
                    if (element instanceof JSONObject) {
                        objects.add((JSONObject) element);
                    }
                }
            }
        }
        return objects;
    }

    private static boolean isLocale(JSONObject object) {
        return !object.isEmpty() && object.keySet().stream().allMatch(key -> Lang.from(key) != null);
    }

    /** A data-file row as a DynamicObject of the type: references keep their id, entries become rows. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        json.forEach((key, value) -> object.rawValues().put(key, convert(type.getProperty(key), key, value)));
        return object;
    }

    private static Object convert(DynamicProperty property, String key, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof MulBasedataProp) {
            DynamicObjectType item = ((MulBasedataProp) property).getItemType();
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(item, null);
            for (Object element : Values.many(value)) {
                if (element instanceof JSONObject && ((JSONObject) element).containsKey("fbasedataid")) {
                    rows.add(toObject(item, (JSONObject) element));
                } else {
                    DynamicObject row = new DynamicObject(item);
                    row.rawValues().put("fbasedataid", convert(item.getProperty("fbasedataid"), "fbasedataid", element));
                    rows.add(row);
                }
            }
            return rows;
        }
        if (property instanceof DynamicCollectionProperty || (property == null && value instanceof JSONArray)) {
            DynamicObjectType item = property == null ? new DynamicObjectType(key)
                    : ((DynamicCollectionProperty) property).getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection(item, null);
            for (Object element : Values.many(value)) {
                if (element instanceof JSONObject) {
                    rows.add(toObject(item, (JSONObject) element));
                }
            }
            return rows;
        }
        if (value instanceof JSONObject) {
            if (property instanceof VarcharProp || isLocale((JSONObject) value)) {
                OrmLocaleValue locale = new OrmLocaleValue();
                ((JSONObject) value).forEach((lang, text) -> locale.put(lang, text == null ? null : text.toString()));
                return locale;
            }
            DynamicObjectType inline = property instanceof BasedataProp ? ((BasedataProp) property).getComplexType()
                    : new DynamicObjectType(key);
            return toObject(inline, (JSONObject) value);
        }
        if (property instanceof VarcharProp && ((VarcharProp) property).isMultiLang()) {
            return OrmLocaleValue.of(value.toString());
        }
        Class<?> kind = property == null || property instanceof BasedataProp ? null : property.getPropertyType();
        if (kind == java.util.Date.class) {
            return Values.toDate(value);
        }
        if (kind == Boolean.class) {
            return Values.toBoolean(value);
        }
        if (kind == String.class) {
            return value.toString();
        }
        if (kind == BigDecimal.class || kind == Long.class || value instanceof Number) {
            BigDecimal number = Values.toBigDecimal(value);
            return kind == BigDecimal.class || (kind == null && !(value instanceof Integer || value instanceof Long))
                    ? number : number == null ? null : Long.valueOf(number.longValue());
        }
        return value;
    }
}
