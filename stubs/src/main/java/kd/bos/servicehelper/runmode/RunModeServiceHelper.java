// Stand-in of the host platform class kd.bos.servicehelper.runmode.RunModeServiceHelper, written from this project's callers.
package kd.bos.servicehelper.runmode;

/** No app or cloud is blacklisted in this run mode. */
public final class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    public static String getAppIdFromBlacklist() {
        return "";
    }

    public static String getCloudIdsFromBlackList() {
        return "";
    }
}
