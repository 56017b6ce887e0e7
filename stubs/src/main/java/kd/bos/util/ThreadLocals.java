// Stand-in of the host platform class kd.bos.util.ThreadLocals, written from this project's callers.
package kd.bos.util;

import java.util.function.Supplier;

public final class ThreadLocals {
    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
