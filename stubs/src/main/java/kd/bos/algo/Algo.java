/* Stand-in for the Kingdee Cosmic platform: the data set engine: builds in-memory data sets and keeps cached ones by id. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.standin.StandinData;

public final class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_CACHE = new AtomicLong();

    static {
        StandinData.onLoad(() -> {
            CACHE.clear();
            NEXT_CACHE.set(0);
        });
    }

    private Algo() {
    }

    /** The name only labels the caller's use; every Algo reads the same registry. */
    public static Algo create(String name) {
        return new Algo();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalArgumentException("no cached data set with id " + cacheId);
        }
        return cached;
    }

    /** For the stand-in's services: a data set over the given rows (each row holds one value per field of rowMeta). */
    public static DataSet createDataSet(RowMeta rowMeta, List<Object[]> rows) {
        return new ListDataSet(rowMeta, new ArrayList<>(rows));
    }

    /** For the stand-in's services: keeps the rows under a new cache id (CachedDataSet.getCacheId). */
    public static CachedDataSet cacheDataSet(RowMeta rowMeta, List<Object[]> rows) {
        String cacheId = "algo-cache-" + NEXT_CACHE.incrementAndGet();
        CachedDataSet cached = new CachedDataSet(cacheId, rowMeta, rows);
        CACHE.put(cacheId, cached);
        return cached;
    }
}
