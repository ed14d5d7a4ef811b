/* Stand-in for the Kingdee Cosmic platform: one app's shared cache. */
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    /** timeout in seconds (accepted; entries live until removed or the run's data is reloaded). */
    void put(String key, Object value, int timeout);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
