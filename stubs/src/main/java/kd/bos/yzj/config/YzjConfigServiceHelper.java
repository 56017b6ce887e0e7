// Stand-in of the host platform class kd.bos.yzj.config.YzjConfigServiceHelper, written from this project's callers.
package kd.bos.yzj.config;

/** No cloud-chat connection is configured. */
public final class YzjConfigServiceHelper {
    private YzjConfigServiceHelper() {
    }

    public static boolean isEnable() {
        return false;
    }
}
