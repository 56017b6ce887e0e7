// Stand-in of the host platform class kd.bos.algo.input.DataSetInput, written from this project's callers.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/** Feeds the unread rows of a DataSet into an algox job. */
public class DataSetInput implements Input {
    private static final long serialVersionUID = 1L;
    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public DataSet read() {
        return dataSet.copy();
    }
}
