// Stand-in of the host platform class kd.bos.servicehelper.ISVServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

/** The developer (ISV) of this deployment; set by the example or a test, empty until then. */
public final class ISVServiceHelper {
    private static volatile ISVInfo isv = new ISVInfo("", "");

    private ISVServiceHelper() {
    }

    public static void setISVInfo(ISVInfo info) {
        isv = info;
    }

    public static ISVInfo getISVInfo() {
        return isv;
    }
}
