/*
 * Builds a new HBPCacheImpl per call, using the cache key as the entity name too.
 */
package kd.hr.hbp.business.cache.factory;

import kd.hr.hbp.business.cache.IHBPCache;
import kd.hr.hbp.business.cache.impl.HBPCacheImpl;

public class HBPCacheFactory {
    
    private HBPCacheFactory() {
    }

    public static IHBPCache getInstance(String appKey, String cacheKey) {
        return new HBPCacheImpl(appKey, cacheKey);
    }

}
