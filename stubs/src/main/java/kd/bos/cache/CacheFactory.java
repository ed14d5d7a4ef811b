/* Stand-in for the Kingdee Cosmic platform: hands out the in-memory caches; all of them are emptied when the run's data is loaded. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.StandinData;

// data-file section "cache": {"key": "text"}: what the default distributed region holds when the run starts
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final TempFileCache tempFiles = new TempFileCache();

    static {
        StandinData.onLoad(COMMON::clear);
        COMMON.clear();
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("", null);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return local.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    // Instances stay (callers keep them in static fields); only their contents go.
    private void clear() {
        distributed.values().forEach(DistributeSessionlessCache::clear);
        local.values().forEach(LocalMemoryCache::clear);
        tempFiles.clear();
        StandinData.section("cache").forEach((key, value) -> getDistributeSessionlessCache().put(key, String.valueOf(value)));
    }
}
