// Stand-in of the host platform class kd.bos.algox.GroupReduceFunction, written from this project's callers.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** groupBy(..).reduceGroup: called once per group with that group's rows. */
public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
