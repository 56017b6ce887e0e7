// Stand-in of the host platform class kd.bos.permission.cache.util.PermCommonUtil, written from this project's callers.
package kd.bos.permission.cache.util;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    /** An app number is turned into its app id; anything else comes back as given. */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNumber) {
        AppInfo app = AppMetadataCache.getAppInfoByNumber(appIdOrNumber);
        return app == null ? appIdOrNumber : app.getId();
    }
}
