// Stand-in of the host platform class kd.bos.algox.FilterFunction, written from this project's callers.
package kd.bos.algox;

import java.io.Serializable;

/** DataSetX.filter: keeps the rows for which test is true. */
public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
