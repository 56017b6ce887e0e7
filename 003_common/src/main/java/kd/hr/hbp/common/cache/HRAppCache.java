package kd.hr.hbp.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.IAppCache;

/**
 * Entry point to the application caches: HRAppCache.get("hbp") gives the cache of that app (or of
 * any other name used as a region, such as a page id). It wraps the host's app cache, which keeps
 * values as JSON like a shared cache: get rebuilds the asked type, and an array or collection read
 * as Object comes back as a List.
 */
public class HRAppCache implements IHRAppCache {

    private final IAppCache appCache;

    /**
     * Instances come only from get(appName).
     */
    private HRAppCache(IAppCache appCache) {
        this.appCache = appCache;
    }

    /**
     * Each call makes a new wrapper; the only state it holds is the host cache handle.
     */
    public static IHRAppCache get(String appName) {
        return new HRAppCache(CacheFactory.getCommonCacheFactory().getAppCache(appName));
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return appCache.get(key, type);
    }

    @Override
    public void put(String key, Object value) {
        appCache.put(key, value);
    }

    @Override
    public void remove(String key) {
        appCache.remove(key);
    }
}
