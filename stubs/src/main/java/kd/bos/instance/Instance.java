// Stand-in of the host platform class kd.bos.instance.Instance, written from this project's callers.
package kd.bos.instance;

public final class Instance {
    private Instance() {
    }

    /** The name this server instance runs under: the "appName" system property, else "hr". */
    public static String getAppName() {
        return System.getProperty("appName", "hr");
    }
}
