// Stand-in of the host platform class kd.bos.db.tx.TX, written from this project's callers.
package kd.bos.db.tx;

/**
 * Each factory returns a new TXHandle that differs only by its name.
 */
public class TX {
    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle(name);
    }
}
