// Stand-in of the host platform class kd.bos.entity.AppMetadataCache, written from this project's callers.
package kd.bos.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The deployed applications, registered by the example or a test. */
public final class AppMetadataCache {
    private static final List<AppInfo> APPS = new CopyOnWriteArrayList<>();

    private AppMetadataCache() {
    }

    public static void putAppInfo(AppInfo app) {
        APPS.removeIf(a -> a.getId().equals(app.getId()));
        APPS.add(app);
    }

    /** By app id, else by app number; null when unknown. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        return APPS.stream().filter(a -> a.getId().equals(appIdOrNumber)).findFirst()
            .orElseGet(() -> getAppInfoByNumber(appIdOrNumber));
    }

    public static AppInfo getAppInfoByNumber(String number) {
        return APPS.stream().filter(a -> a.getNumber().equals(number)).findFirst().orElse(null);
    }
}
