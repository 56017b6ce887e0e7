// Stand-in of the host platform class kd.bos.id.ID, written from this project's callers.
package kd.bos.id;

import kd.bos.orm.impl.OrmStore;

public class ID {
    public static long genLongId() {
        return OrmStore.get().genLongId();
    }
}
