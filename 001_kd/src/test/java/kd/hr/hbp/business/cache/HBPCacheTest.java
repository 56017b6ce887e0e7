/*
 * Checks the key-value cache built over rows of test_kvcache. Only enabled rows are loaded, and a
 * missing key is loaded without reloading the keys already cached. The cached map is also read
 * straight from the application cache under the hbp/test_kvcache key. updateCache, cleanCache and
 * refreshCache change that map in different ways.
 */
package kd.hr.hbp.business.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.cache.factory.HBPCacheFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

class HBPCacheTest {
    /**
     * Rows hold number, key, value and enable; an enable value of "1" marks a row that the cache
     * loads.
     */
    private static final HRBaseServiceHelper ROWS = new HRBaseServiceHelper("test_kvcache");

    private static void row(String number, String key, String value, String enable) {
        DynamicObject row = ROWS.generateEmptyDynamicObject();
        row.set("number", number);
        row.set("key", key);
        row.set("value", value);
        row.set("enable", enable);
        ROWS.saveOne(row);
    }

    private static void setValue(String key, String value) {
        DynamicObject row = ROWS.queryOne("id,key,value,number,enable", new QFilter[] {new QFilter("key", "=", key)});
        row.set("value", value);
        ROWS.updateOne(row);
    }

    @Test
    void valuesComeFromEnabledRowsAndAMissKeepsTheOtherKeys() {
        row("1", "a", "x", "1");
        row("2", "b", "y", "1");
        row("3", "c", "z", "0");
        IHBPCache cache = HBPCacheFactory.getInstance("hbp", "test_kvcache");
        assertEquals("x", cache.getValue("a"));
        // The disabled row c yields an empty string, not null.
        assertEquals("", cache.getValue("c"));

        row("4", "d", "w", "1");
        // The database value of a changes here while the cache still holds x.
        setValue("a", "x2");
        assertEquals("w", cache.getValue("d"));
        // The miss on d added d but left a at its old value x.
        assertEquals(Map.of("a", "x", "b", "y", "d", "w"),
            new TreeMap<>(HRAppCache.get("hbp").get("test_kvcache", Map.class)));
        assertEquals("x", cache.getValue("a"));

        cache.updateCache("b", "y2");
        // A freshly obtained instance sees y2, so the cached value is shared rather than held per
        // instance.
        assertEquals("y2", HBPCacheFactory.getInstance("hbp", "test_kvcache").getValue("b"));
        cache.cleanCache("b");
        // Cleaning b drops it from the cache, so the next read loads y from its row again.
        assertEquals("y", cache.getValue("b"));
        cache.refreshCache();
        // refreshCache reloads every key, which is how a finally picks up x2.
        assertEquals("x2", cache.getValue("a"));
    }
}
