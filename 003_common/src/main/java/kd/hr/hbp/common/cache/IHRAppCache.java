package kd.hr.hbp.common.cache;

/**
 * An application-wide cache shared by all requests, obtained from HRAppCache.get(appName).
 */
public interface IHRAppCache {

    /**
     * The value stored under key, or null when there is none.
     */
    <T> T get(String key, Class<T> type);

    /**
     * Stores value under key; a null value removes the key.
     */
    void put(String key, Object value);

    /**
     * Drops the value under key, the same effect as put(key, null).
     */
    void remove(String key);
}
