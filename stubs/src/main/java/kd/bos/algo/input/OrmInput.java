// Stand-in of the host platform class kd.bos.algo.input.OrmInput, written from this project's callers.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads an entity through the ORM query (QueryServiceHelper.queryDataSet) and hands its columns, by position,
 * to the given RowMeta (whose aliases are the job's column names).
 */
public class OrmInput implements Input {
    private static final long serialVersionUID = 1L;
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet read() {
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null)) {
            int n = Math.min(rowMeta.getFieldCount(), ds.getRowMeta().getFieldCount());
            for (Row row : ds) {
                List<Object> v = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    v.add(row.get(i));
                }
                b.append(v.toArray());
            }
        }
        return b.build();
    }
}
