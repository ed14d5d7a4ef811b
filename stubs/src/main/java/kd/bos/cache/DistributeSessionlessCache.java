/* Stand-in for the Kingdee Cosmic platform: one region of the distributed (Redis-like) cache, in memory: strings, lists, sets, counters. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

// Expiry arguments are accepted; entries live until removed or the run's data is reloaded.
public class DistributeSessionlessCache {

    private final Map<String, Object> store = new ConcurrentHashMap<>();

    void clear() {
        store.clear();
    }

    public void put(String key, String value) {
        store.put(key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        put(key, value);
    }

    /** A string value (a counter reads as its decimal text); null when absent or not a string. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object value = store.get(key);
        return value instanceof String ? (T) value : null;
    }

    public void remove(String key) {
        store.remove(key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            store.remove(key);
        }
    }

    public synchronized long inc(String key, int timeout, TimeUnit unit) {
        Object old = store.get(key);
        long next = (old instanceof String ? Long.parseLong((String) old) : 0L) + 1;
        store.put(key, String.valueOf(next));
        return next;
    }

    public synchronized void addList(String key, String[] values, int timeoutSeconds) {
        list(key).addAll(Arrays.asList(values));
    }

    public void addList(String key, String[] values, int timeout, TimeUnit unit) {
        addList(key, values, 0);
    }

    public synchronized String[] getList(String key) {
        Object value = store.get(key);
        return value instanceof List ? ((List<?>) value).toArray(new String[0]) : new String[0];
    }

    public synchronized void addToSet(String key, String[] values, int timeout, TimeUnit unit) {
        set(key).addAll(Arrays.asList(values));
    }

    public synchronized String[] getSetValues(String key) {
        Object value = store.get(key);
        return value instanceof Set ? ((Set<?>) value).toArray(new String[0]) : new String[0];
    }

    public synchronized void removeSetValues(String key, String[] values) {
        Object value = store.get(key);
        if (value instanceof Set) {
            ((Set<?>) value).removeAll(Arrays.asList(values));
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object value = store.get(key);
        // A key that holds a string, or a collection of the other kind, is silently replaced here
        // by a new empty collection. Redis instead refuses a command on a key that holds another
        // type.
        if (!(value instanceof List)) {
            value = new ArrayList<String>();
            store.put(key, value);
        }
        return (List<String>) value;
    }

    @SuppressWarnings("unchecked")
    private Set<String> set(String key) {
        Object value = store.get(key);
        if (!(value instanceof Set)) {
            value = new LinkedHashSet<String>();
            store.put(key, value);
        }
        return (Set<String>) value;
    }
}
