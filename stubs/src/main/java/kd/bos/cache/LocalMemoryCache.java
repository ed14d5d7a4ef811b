/* Stand-in for the Kingdee Cosmic platform: a local in-process object cache, holding at most the configured number of items. */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final Map<String, Object> store;

    LocalMemoryCache(CacheConfigInfo config) {
        final int max = config == null ? 0 : config.getMaxItemSize();
        store = new LinkedHashMap<String, Object>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return max > 0 && size() > max;
            }
        };
    }

    synchronized void clear() {
        store.clear();
    }

    public synchronized void put(String key, Object value) {
        store.put(key, value);
    }

    public synchronized Object get(String key) {
        return store.get(key);
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            store.remove(key);
        }
    }
}
