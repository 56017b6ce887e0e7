// Stand-in of the host platform class kd.bos.servicehelper.DBServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import kd.bos.orm.impl.OrmStore;

public class DBServiceHelper {
    /**
     * The id comes from the in-memory store, not from the host's global id generator.
     */
    public static long genGlobalLongId() {
        return OrmStore.get().genLongId();
    }
}
