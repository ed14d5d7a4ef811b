/* Stand-in for the Kingdee Cosmic platform: a one-pass cursor over rows; iterating it and calling next() share the same cursor. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    void close();
}
