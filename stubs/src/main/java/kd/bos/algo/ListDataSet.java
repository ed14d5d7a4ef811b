/* Stand-in for the Kingdee Cosmic platform: a data set over rows held in memory (made through Algo.createDataSet). */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class ListDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;
    private boolean closed;

    ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return !closed && position < rows.size();
    }

    @Override
    public Row next() {
        if (closed) {
            throw new NoSuchElementException("data set is closed");
        }
        if (!hasNext()) {
            // past the last row the host's data sets answer null, which callers test for
            return null;
        }
        return new Row(rowMeta, rows.get(position++));
    }

    @Override
    public void close() {
        closed = true;
    }
}
