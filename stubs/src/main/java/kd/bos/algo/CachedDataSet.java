/* Stand-in for the Kingdee Cosmic platform: rows kept under a cache id (see Algo), read by page or as a new data set. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CachedDataSet {

    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** At most limit rows, from row start on. */
    public Iterator<Row> iterator(int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(limit, 0), rows.size());
        return new ListDataSet(rowMeta, rows.subList(from, to));
    }

    public DataSet toDataSet(Algo algo, boolean autoRelease) {
        return new ListDataSet(rowMeta, rows);
    }
}
