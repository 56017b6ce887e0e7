// Stand-in of the host platform class kd.bos.algox.JoinDataSetX, written from this project's callers.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

/**
 * A join of two DataSetX. on(..) and select(..) may come in any order; the join is computed when its
 * rows or columns are used. Without select the columns are all left columns, then all right columns;
 * select takes names of either side, "left.x" / "right.x" naming the side.
 */
public class JoinDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields;
    private DataSet result;

    JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
        super(left.session, null, null);
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        result = null;
        return this;
    }

    @Override
    public JoinDataSetX select(String[] fields) {
        this.fields = fields;
        result = null;
        return this;
    }

    private DataSet joined(boolean withRows) {
        if (!withRows) {
            DataSet l = Algo.create("algox").createDataSetBuilder(left.getRowMeta()).build();
            DataSet r = Algo.create("algox").createDataSetBuilder(right.getRowMeta()).build();
            return build(l, r);
        }
        if (result == null) {
            result = build(left.toDataSet(), right.toDataSet());
        }
        return result.copy();
    }

    private DataSet build(DataSet l, DataSet r) {
        JoinDataSet j = l.join(r, type);
        for (String[] k : keys) {
            j.on(k[0], k[1]);
        }
        if (fields != null) {
            j.select(fields);
        }
        return j.finish();
    }

    @Override
    public RowMeta getRowMeta() {
        return joined(false).getRowMeta();
    }

    @Override
    List<Object[]> rows() {
        return DataSetX.of(session, joined(true)).rows();
    }
}
