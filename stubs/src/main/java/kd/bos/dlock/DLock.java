// Stand-in of the host platform class kd.bos.dlock.DLock, written from this project's callers.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** A lock per key, shared by every DLock created for that key in this JVM. */
public final class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int held;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
        held++;
    }

    public void unlock() {
        if (held > 0 && lock.isHeldByCurrentThread()) {
            held--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (held > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
