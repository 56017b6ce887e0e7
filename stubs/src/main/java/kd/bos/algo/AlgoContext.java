// Stand-in of the host platform class kd.bos.algo.AlgoContext, written from this project's callers.
package kd.bos.algo;

/** Scope of DataSet work (try-with-resources); in memory there is nothing to release. */
public class AlgoContext implements AutoCloseable {
    AlgoContext() {
    }

    @Override
    public void close() {
    }
}
