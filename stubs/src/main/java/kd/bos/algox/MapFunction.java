// Stand-in of the host platform class kd.bos.algox.MapFunction, written from this project's callers.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** DataSetX.map: turns each row into a row of getResultRowMeta(). */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
