package kd.hr.hbp.business.service.complexobj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表计算结果的LRU缓存
 * A map bounded to maxSize entries that drops the least recently read or written entry first. It
 * is Serializable (through LinkedHashMap) because AlgoX map functions hold one as a field.
 */
public class RptLRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 3254017938124665271L;

    private final int maxSize;

    public RptLRUCache(int maxSize) {
        // Access order, so get moves an entry to the young end.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Runs after each put; with maxSize 3 a fourth entry evicts the one read or written
        // longest ago. A maxSize of 0 or less keeps the map empty.
        return size() > maxSize;
    }
}
