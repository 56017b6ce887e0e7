// Stand-in of the host platform class kd.bos.algo.DataSetBuilder, written from this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows (values in RowMeta order, converted to the built-in field types) into a DataSet. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] v = new Object[meta.getFieldCount()];
        for (int i = 0; i < v.length && i < values.length; i++) {
            v[i] = DataType.fit(meta.getDataType(i), values[i]);
        }
        rows.add(v);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
