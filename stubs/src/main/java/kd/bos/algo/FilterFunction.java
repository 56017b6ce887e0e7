// Stand-in of the host platform class kd.bos.algo.FilterFunction, written from this project's callers.
package kd.bos.algo;

import java.io.Serializable;

/** DataSet.filter: keeps the rows for which test is true. */
public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
