// Stand-in of the host platform class kd.bos.thread.ThreadLifeCycleManager, written from this project's callers.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {
    private ThreadLifeCycleManager() {
    }

    /** The wrapped task runs under a copy of the caller's RequestContext and clears the thread's truck after each run. */
    public static Runnable wrapRunnable(Runnable task) {
        RequestContext rc = RequestContext.get();
        return () -> {
            if (rc != null) {
                RequestContext.copyAndSet(rc);
            }
            try {
                task.run();
            } finally {
                ThreadTruck.clear();
            }
        };
    }
}
