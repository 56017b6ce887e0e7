// Stand-in of the host platform class kd.bos.algo.MapFunction, written from this project's callers.
package kd.bos.algo;

import java.io.Serializable;

/** DataSet.map: turns each row into the values of getResultRowMeta(). */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
