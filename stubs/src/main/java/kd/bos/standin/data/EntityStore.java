/* Stand-in for the Kingdee Cosmic platform: the entity rows of the run, by entity number: those of the data file and those saved. */
package kd.bos.standin.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Journal;
import kd.bos.standin.StandinData;

// data-file section "entities": {"entity_number": [ {"field": value, "entry": [ {...} ], "ref": id-or-object } ]}
public final class EntityStore {

    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();

    static {
        StandinData.onLoad(ROWS::clear);
    }

    private EntityStore() {
    }

    static List<JSONObject> dataRows(String entity) {
        JSONArray rows = StandinData.section("entities").getJSONArray(entity);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            list.add(rows.getJSONObject(i));
        }
        list.addAll(PeriodCalendar.rows(entity));
        return list;
    }

    /** The stored rows themselves (callers that hand rows out copy them). */
    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = ROWS.get(entity);
        if (rows == null) {
            rows = new ArrayList<>();
            ROWS.put(entity, rows);
            MainEntityType type = Metadata.type(entity);
            for (JSONObject json : dataRows(entity)) {
                DynamicObject row = Metadata.toObject(type, json);
                assignIds(row);
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject find(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (Values.same(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(path -> Query.values(row, path, null, null))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copies of the rows that match every filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, filters)) {
                found.add(copy(row));
            }
        }
        return found;
    }

    public static DynamicObject load(String entity, Object id) {
        DynamicObject row = find(entity, id);
        return row == null ? null : copy(row);
    }

    /** Gives the row (and its entry rows) ids where missing, keeps a copy in place of the stored one, records it. */
    public static void save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        assignIds(object);
        List<DynamicObject> rows = rows(entity);
        rows.removeIf(row -> Values.same(row.getPkValue(), object.getPkValue()));
        rows.add(copy(object));
        Journal.record("save", new JSONObject(true).fluentPut("entity", entity).fluentPut("row", toJson(object)));
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (Iterator<DynamicObject> it = rows(entity).iterator(); it.hasNext();) {
            DynamicObject row = it.next();
            if (matches(row, filters)) {
                ids.add(row.getPkValue());
                it.remove();
            }
        }
        Journal.record("delete", new JSONObject(true).fluentPut("entity", entity).fluentPut("ids", ids));
        return ids.size();
    }

    /** Whether a basedata field of any stored row (or entry row) refers to this row. */
    public static boolean isReferenced(String entity, Object id) {
        // Only entities known to this run are scanned: those named in the data file's metadata or
        // entities sections, or already loaded, and each one scanned is loaded into the store as a
        // side effect.
        Set<String> entities = new LinkedHashSet<>(StandinData.section("metadata").keySet());
        entities.addAll(StandinData.section("entities").keySet());
        entities.addAll(ROWS.keySet());
        for (String other : entities) {
            for (DynamicObject row : rows(other)) {
                if (refers(row, entity, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject row, String entity, Object id) {
        for (Map.Entry<String, Object> entry : row.rawValues().entrySet()) {
            DynamicProperty property = row.getDataEntityType().getProperty(entry.getKey());
            Object value = entry.getValue();
            if (property instanceof BasedataProp && entity.equals(((BasedataProp) property).getBaseEntityId())
                    && Values.same(value, id)) {
                return true;
            }
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) value) {
                    if (refers(child, entity, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void assignIds(DynamicObject object) {
        ISimpleProperty key = object.getDataEntityType().getPrimaryKey();
        if (Values.isEmptyId(object.getPkValue())) {
            long id = DB.genGlobalLongId();
            object.set("id", key != null && key.getPropertyType() == String.class ? String.valueOf(id) : (Object) id);
        }
        for (Object value : object.rawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(EntityStore::assignIds);
            }
        }
    }

    /** A copy owning its own entry rows and texts; references are shared. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        source.rawValues().forEach((key, value) -> copy.rawValues().put(key, copyValue(copy, value)));
        return copy;
    }

    private static Object copyValue(DynamicObject owner, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = rows instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            rows.forEach(row -> copy.add(copy(row)));
            return copy;
        }
        if (value instanceof OrmLocaleValue) {
            return new OrmLocaleValue((OrmLocaleValue) value);
        }
        if (value instanceof LocaleString) {
            return new LocaleString((LocaleString) value);
        }
        return value;
    }

    /** The row as JSON: references as their id, entries as arrays, dates as text. */
    public static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        object.rawValues().forEach((key, value) -> json.put(key, jsonValue(value)));
        return json;
    }

    private static Object jsonValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray array = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> array.add(toJson(row)));
            return array;
        }
        if (value instanceof DynamicObject) {
            Object id = ((DynamicObject) value).getPkValue();
            return Values.isEmptyId(id) ? toJson((DynamicObject) value) : id;
        }
        if (value instanceof LocaleString) {
            return new JSONObject(new HashMap<>((LocaleString) value));
        }
        return value instanceof Date ? Values.format((Date) value) : value;
    }
}
