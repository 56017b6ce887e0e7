// Stand-in of the host platform class kd.bos.servicehelper.devportal.BizAppServiceHelp, written from this project's callers.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The app of the entity's definition. */
    public static String getAppIdByFormNum(String formNumber) {
        return EntityMetadataCache.getDataEntityType(formNumber).getAppId();
    }

    public static String getAppIdByAppNumber(String appNumber) {
        AppInfo app = AppMetadataCache.getAppInfoByNumber(appNumber);
        return app == null ? null : app.getId();
    }
}
