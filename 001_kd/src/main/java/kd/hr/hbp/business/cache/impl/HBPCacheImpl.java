/*
 * Caches key and value strings read from an entity's enabled rows, keeping them as one map in the
 * application cache under cacheKey. getValue loads rows lazily, initCache and refreshCache load
 * them all, and the other methods edit the cached map and write it back. Column names default to
 * key and value, and the entity name defaults to the cache key.
 */
package kd.hr.hbp.business.cache.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.cache.IHBPCache;
import kd.hr.hbp.common.cache.HRAppCache;

public class HBPCacheImpl implements IHBPCache {
    
    protected String appKey;
    protected String cacheKey;
    protected String entityName;
    /**
     * Entity field names read as map key and value; the four-argument constructors override them.
     */
    protected String field_key = "key";
    protected String field_value = "value";

    public HBPCacheImpl(String appKey, String cacheKey) {
        this.appKey = appKey;
        this.cacheKey = cacheKey;
        this.entityName = cacheKey;
    }

    public HBPCacheImpl(String appKey, String cacheKey, String key, String value) {
        this.appKey = appKey;
        this.cacheKey = cacheKey;
        this.entityName = cacheKey;
        this.field_key = key;
        this.field_value = value;
    }

    public HBPCacheImpl(String appKey, String cacheKey, String entityName) {
        this.appKey = appKey;
        this.cacheKey = cacheKey;
        this.entityName = entityName;
    }

    public HBPCacheImpl(String appKey, String cacheKey, String entityName, String key, String value) {
        this.appKey = appKey;
        this.cacheKey = cacheKey;
        this.entityName = entityName;
        this.field_key = key;
        this.field_value = value;
    }

    @Override
    public void initCache() {
        // Stores the full result even when empty, unlike the private updateCache, which skips
        // empty maps.
        Map<String, String> map = getCacheFromDB(null);
        HRAppCache.get(appKey).put(cacheKey, map);
    }

    /**
     * An empty cache triggers a full reload. A missing key reloads only that key's row and
     * merges it into the cached map. Returns "" when no value is found.
     */
    @Override
    public String getValue(String key) {
        Map<String, String> cacheMap = HRAppCache.get(appKey).get(cacheKey, Map.class);

        if(cacheMap == null || cacheMap.size() == 0){
            cacheMap = getCacheFromDB(null);
            updateCache(cacheMap);
        }else{
            if(!cacheMap.containsKey(key)){
                QFilter filter = new QFilter(field_key, "=", key);
                // Merges the single-key result into a new map before writing back; if no enabled
                // row matches, the map is unchanged and the next call for that key queries again.
                cacheMap = new HashMap<>(cacheMap);
                cacheMap.putAll(getCacheFromDB(filter));
                updateCache(cacheMap);
            }
        }

        return (cacheMap.get(key) != null ? cacheMap.get(key) : "");
    }

    private void updateCache(Map<String, String> cacheMap) {
        // Empty maps are never stored, so an empty table makes every getValue call query the
        // database.
        if (cacheMap != null && cacheMap.size() > 0) {
            HRAppCache.get(appKey).put(cacheKey, cacheMap);
        }
    }

    private Map<String, String> getCacheFromDB(QFilter filter) {
        String selectFields = field_key + "," + field_value;
        // Only rows whose enable field is "1" are read; a caller's filter is ANDed with this.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if (filter != null) {
            filter.and(enableFilter);
        } else {
            filter = enableFilter;
        }
        QFilter[] filters = {filter};
        // Rows come sorted by number, so for duplicate keys the row with the higher number wins
        // when put into the map.
        DynamicObjectCollection cacheColl = QueryServiceHelper.query(entityName, selectFields, filters, "number");
        Map<String, String> map = new HashMap<>(cacheColl.size());
        for (int i = 0, size = cacheColl.size(); i < size; i++) {
            DynamicObject cacheDy = cacheColl.get(i);
            String key = cacheDy.getString(field_key);
            String value = cacheDy.getString(field_value);
            map.put(key, value);
        }
        return map;
    }

    @Override
    public void cleanCache(String key) {
        Map<String, String> cacheMap = HRAppCache.get(appKey).get(cacheKey, Map.class);
        if (cacheMap != null && cacheMap.containsKey(key)) {
            // Removes the key from the fetched map and writes that map back under the same cache
            // key.
            cacheMap.remove(key);
            HRAppCache.get(appKey).put(cacheKey, cacheMap);
        }
    }

    @Override
    public void cleanCacheAll() {
        // Stores an empty map, which getValue treats like a missing cache and reloads in full.
        HRAppCache.get(appKey).put(cacheKey, new HashMap<>());
    }

    @Override
    public void updateCache(String key, String value) {
        Map<String, String> cacheMap = HRAppCache.get(appKey).get(cacheKey, Map.class);
        // Changes only the cache, starting a new map when none exists; nothing is written to the
        // database.
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }
        cacheMap.put(key, value);
        HRAppCache.get(appKey).put(cacheKey, cacheMap);
    }

    @Override
    public void refreshCache() {
        // Clears the cache first, then reloads every enabled row.
        cleanCacheAll();
        initCache();
    }

}
