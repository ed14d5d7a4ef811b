/* Stand-in for the Kingdee Cosmic platform: flat queries over the entity store (one row per matching entry row). */
package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.EntityStore;
import kd.bos.standin.data.Query;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        Query query = Query.run(entityName, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : query.rows) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < query.names.length; i++) {
                object.set(query.names[i], row[i]);
            }
            result.add(object);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey argument is ignored in this stub.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        Query query = Query.run(entityName, selectFields, filters, orderBy, -1);
        return Algo.createDataSet(query.rowMeta(), query.rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.rows(entityName).stream().anyMatch(row -> EntityStore.matches(row, filters));
    }

    public static boolean exists(String entityName, QFilter filter) {
        return exists(entityName, new QFilter[] {filter});
    }

    public static boolean exists(String entityName, Object pk) {
        return EntityStore.find(entityName, pk) != null;
    }
}
