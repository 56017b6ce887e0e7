/*
 * Wraps the platform local memory cache for the diff-handler data. Each get, put or remove call
 * gets or creates a cache identified by the current account id and a type string. All of these
 * caches share one configuration read from system properties. Values are stored as strings. The
 * four type names are exposed through getters so that callers use matching names.
 */
package kd.hr.hbp.business.service.diff.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>缓存数据源</p>
 */
public class CacheMgr {

    private static Log logger = LogFactory.getLog(CacheMgr.class);

    /**
     * Built once when the class loads. A non-numeric value in any of the three system properties
     * makes Integer.parseInt throw during class initialization.
     */
    private static CacheConfigInfo cacheConfig = new CacheConfigInfo() {
        {
            this.setTimeout(Integer.parseInt(System.getProperty("diff.handler.timeout", "7200"))); // 缓存时长默认7200秒
            this.setMaxMemSize(Integer.parseInt(System.getProperty("diff.handler.max-mem-size", "100"))); // 最大使用内存默认100
            this.setMaxItemSize(Integer.parseInt(System.getProperty("diff.handler.max-item-size", "100000"))); // 单组缓存最大条数10W
            this.setTimeToLive(true); // 缓存实效
        }
    };

    private static CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();
    // 缓存DiffHandler
    private static final String DIFF_HANDLER = "HBP_DIFF_HANDLER";
    // 缓存DiffTarget
    private static final String DIFF_HANDLER_TARGET = "HBP_DIFF_HANDLER_TARGET";

    private static final String DIFF_IMPLEMENT = "HBP_DIFF_IMPLEMENT";

    private static final String DIFF_API_AOP = "HBP_DIFF_API_AOP";

    public static String getType4DiffHandler(){
        return DIFF_HANDLER;
    }

    public static String getType4DiffHandlerTarget(){
        return DIFF_HANDLER_TARGET;
    }

    public static String getType4DiffImplement() {
        return DIFF_IMPLEMENT;
    }

    public static String getType4DiffApiAop() {
        return DIFF_API_AOP;
    }

    /**
     * A null or empty account id throws, so getCache, putCache and removeCache all fail when there
     * is no account context.
     */
    public static String getAcctId()
    {
        String acctId = CacheKeyUtil.getAcctId();
        if ((acctId == null) || (acctId.length() == 0)) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空.","CacheMrg_0","hrmp-hbp-business"));
        }
        return acctId;
    }

    public static String getCache(String type, String key)
    {
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        // DiffCache treats a null result as a miss and reloads.
        return (String)cache.get(key);
    }

    public static void putCache(String type, String key, String value)
    {
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        cache.put(key, value);
    }

    public static void removeCache(String type, String key)
    {
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        // remove takes an array of keys, so the single key is wrapped in one.
        cache.remove(new String[] { key });
    }
}
