/*
 * Caches three data sets loaded through DiffServiceHelper as JSON strings in CacheMgr: handlers,
 * implementations and API AOP settings. Each data set has its own cache type, key and lock, so
 * loading one never blocks reads of another. Readers get maps parsed from the JSON, and each
 * removeAll method drops one entry so that the next read reloads it.
 */
package kd.hr.hbp.business.service.diff.cache;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.service.diff.DiffServiceHelper;

import org.apache.commons.lang.StringUtils;

public class DiffCache {

    private static final String CACHE_KEY_HANDLER = "DIFF_HANDLER_KEY";
    private static final String CACHE_KEY_IMPLEMENT = "DIFF_IMPLEMENT_KEY";

    private static final String CACHE_KEY_API_AOP = "DIFF_API_AOP_KEY";

    private static final Object LOCK_HANDLER = new Object();
    private static final Object LOCK_IMPLEMENT = new Object();

    private static final Object LOCK_API_AOP = new Object();

    /** 获取 DiffHandler **/
    public static List<Map<String, String>> listEnabledHandler(String isv)  {
        String handlerJson;
        /* 对handlerJson加锁,使保证数据只取库一次. 其它线程阻塞, 避免缓存击穿 */
        synchronized (LOCK_HANDLER){
            handlerJson = CacheMgr.getCache(CacheMgr.getType4DiffHandler(), CACHE_KEY_HANDLER);
            if (null == handlerJson) {
                List<Map<String, String>> list = DiffServiceHelper.listEnabledHandler();
                CacheMgr.putCache(CacheMgr.getType4DiffHandler(), CACHE_KEY_HANDLER, SerializationUtils.toJsonString(list));
                return list;
            }
        }
        // Parsing happens outside the lock, so threads holding a cached string do not wait on each
        // other here.
        return (List<Map<String, String>>) SerializationUtils.fromJsonString(handlerJson, List.class);
    }

    public static void removeAllHandlerCache(){
        CacheMgr.removeCache(CacheMgr.getType4DiffHandler(), CACHE_KEY_HANDLER);
    }

    /** 获取DiffImplement **/
    public static List<Map<String, Object>> listEnabledDiffImplement(String isv) {
        String handlerServiceJson;
        /* 对handlerServiceJson加锁,使保证数据只取库一次. 其它线程阻塞, 避免缓存击穿 */
        synchronized (LOCK_IMPLEMENT){
            handlerServiceJson = CacheMgr.getCache(CacheMgr.getType4DiffImplement(), CACHE_KEY_IMPLEMENT);
            if(null == handlerServiceJson){
                List<Map<String, Object>> list = DiffServiceHelper.listEnabledImplement();
                CacheMgr.putCache(CacheMgr.getType4DiffImplement(), CACHE_KEY_IMPLEMENT, SerializationUtils.toJsonString(list));
                return list;
            }
        }
        // Same behavior as the handler read: the loaded list on a miss, and a freshly parsed list
        // on a hit.
        return (List<Map<String, Object>>) SerializationUtils.fromJsonString(handlerServiceJson, List.class);
    }

    public static void removeAllImplementCache(){
        CacheMgr.removeCache(CacheMgr.getType4DiffImplement(), CACHE_KEY_IMPLEMENT);
    }

    /**
     * Unlike the two lists, a miss keeps the serialized string and falls through, so both paths
     * return a parsed map.
     */
    public static Map<String, Map<String, String>> listEnabledDiffApiAop() {
        String json;
        synchronized (LOCK_API_AOP){
            json = CacheMgr.getCache(CacheMgr.getType4DiffApiAop(), CACHE_KEY_API_AOP);
            if (null == json) {
                Map<String, Map<String, String>> map = DiffServiceHelper.listApiAop();
                json = SerializationUtils.toJsonString(map);
                CacheMgr.putCache(CacheMgr.getType4DiffApiAop(), CACHE_KEY_API_AOP, json);
            }
        }
        // A blank cached string yields null instead of an empty map.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return (Map<String, Map<String, String>>) kd.bos.login.actions.SerializationUtils.fromJsonString(json, Map.class);
    }

    public static void removeAllApiAopCache() {
        // The next listEnabledDiffApiAop call reloads from DiffServiceHelper.
        CacheMgr.removeCache(CacheMgr.getType4DiffApiAop(), CACHE_KEY_API_AOP);
    }
}
