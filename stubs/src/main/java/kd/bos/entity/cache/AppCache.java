/* Stand-in for the Kingdee Cosmic platform: per-app shared caches, in memory, emptied when the run's data is loaded. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.standin.StandinData;

public final class AppCache implements IAppCache {

    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    static {
        StandinData.onLoad(() -> APPS.values().forEach(cache -> cache.store.clear()));
    }

    private final Map<String, Object> store = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, id -> new AppCache());
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    @Override
    public void put(String key, Object value, int timeout) {
        put(key, value);
    }

    /** The stored value as the given type (a non-string asked for as String reads as its JSON text). */
    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = store.get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            return type.cast(JSON.toJSONString(value));
        }
        return TypeUtils.castToJavaBean(value, type);
    }

    @Override
    public void remove(String key) {
        store.remove(key);
    }
}
