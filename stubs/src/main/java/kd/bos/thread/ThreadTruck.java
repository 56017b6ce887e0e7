// Stand-in of the host platform class kd.bos.thread.ThreadTruck, written from this project's callers.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/** Values carried along one thread. */
public final class ThreadTruck {
    private static final ThreadLocal<Map<Object, Object>> TRUCK = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static Object get(Object key) {
        return TRUCK.get().get(key);
    }

    public static void put(Object key, Object value) {
        TRUCK.get().put(key, value);
    }

    public static void clear() {
        TRUCK.remove();
    }
}
