// Stand-in of the host platform class kd.bos.xdb.XDBConfig, written from this project's callers.
package kd.bos.xdb;

public final class XDBConfig {
    private static final XDBConfig INSTANCE = new XDBConfig();

    public static XDBConfig get() {
        return INSTANCE;
    }

    /** The embedded database keeps '' as an empty string, so no space is stored for it. */
    public boolean isSpaceAsEmptyString() {
        return false;
    }
}
