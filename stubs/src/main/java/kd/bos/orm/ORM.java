/* Stand-in for the Kingdee Cosmic platform: ORM queries over the entity store as data sets. */
package kd.bos.orm;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Query;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        Query query = Query.run(entityName, selectFields, filters, null, -1);
        return Algo.createDataSet(query.rowMeta(), query.rows);
    }

    /** The columns (names and types) that a query of these fields on the entity gives. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        return Query.run(entityName, selectFields, null, null, -1).rowMeta();
    }
}
