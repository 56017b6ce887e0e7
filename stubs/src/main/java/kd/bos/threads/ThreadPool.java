// Stand-in of the host platform class kd.bos.threads.ThreadPool, written from this project's callers.
package kd.bos.threads;

import java.util.concurrent.Future;

public interface ThreadPool {
    Future<?> execute(Runnable task);
}
