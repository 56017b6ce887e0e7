// Stand-in of the host platform class kd.bos.ksql.util.LRUCacheMap, written from this project's callers.
package kd.bos.ksql.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps at most maxSize entries, dropping the least recently used. */
public class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LRUCacheMap(int maxSize, float loadFactor) {
        super(16, loadFactor, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
