// Stand-in of the host platform class kd.bos.algo.Algo, written from this project's callers.
package kd.bos.algo;

/** Entry point for building in-memory DataSets; the key only names the caller. */
public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
