// Stand-in of the host platform class kd.bos.algo.Input, written from this project's callers.
package kd.bos.algo;

import java.io.Serializable;

/** A source of rows for an algox job (JobSession.fromInput). */
public interface Input extends Serializable {
    RowMeta getRowMeta();

    /** Reads the rows now. */
    DataSet read();
}
