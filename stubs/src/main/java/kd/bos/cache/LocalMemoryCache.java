// Stand-in of the host platform class kd.bos.cache.LocalMemoryCache, written from this project's callers.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map in this JVM; entries expire after the configured timeout (seconds) and the oldest go first past maxItemSize. */
public class LocalMemoryCache {
    private final CacheConfigInfo config;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.entries = new LinkedHashMap<>(16, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return config.getMaxItemSize() > 0 && size() > config.getMaxItemSize();
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if ((long) e[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e[0];
    }

    public synchronized void put(String key, Object value) {
        long ttl = config.isTimeToLive() && config.getTimeout() > 0 ? config.getTimeout() * 1000L : Long.MAX_VALUE / 2;
        entries.remove(key);
        entries.put(key, new Object[] {value, System.currentTimeMillis() + ttl});
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
