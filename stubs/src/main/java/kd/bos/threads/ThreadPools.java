// Stand-in of the host platform class kd.bos.threads.ThreadPools, written from this project's callers.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/** Runs work on real threads; each task runs under a copy of the submitting thread's RequestContext. */
public final class ThreadPools {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(withContext(task), name + "-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(size, 1), r -> {
            Thread t = new Thread(r, name + "-" + SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return task -> pool.submit(withContext(task));
    }

    static Runnable withContext(Runnable task) {
        RequestContext rc = RequestContext.get();
        return () -> {
            if (rc != null) {
                RequestContext.copyAndSet(rc);
            }
            task.run();
        };
    }
}
