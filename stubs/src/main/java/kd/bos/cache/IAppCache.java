// Stand-in of the host platform class kd.bos.cache.IAppCache, written from this project's callers.
package kd.bos.cache;

/** Cache shared by one application; values are kept as JSON, as a shared cache would. */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
