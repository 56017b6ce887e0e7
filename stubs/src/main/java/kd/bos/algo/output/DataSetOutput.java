// Stand-in of the host platform class kd.bos.algo.output.DataSetOutput, written from this project's callers.
package kd.bos.algo.output;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.algo.RowMeta;

/** Names the DataSet an algox job writes (DataSetX.output), read back with JobSession.readDataSet(getId()). */
public class DataSetOutput implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id = UUID.randomUUID().toString();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
