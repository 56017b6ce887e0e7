// Stand-in of the host platform class kd.bos.entity.cache.CacheKeyUtil, written from this project's callers.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
