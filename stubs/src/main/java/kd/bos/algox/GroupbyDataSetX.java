// Stand-in of the host platform class kd.bos.algox.GroupbyDataSetX, written from this project's callers.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

/** DataSetX.groupBy(keys).reduceGroup(func): func.reduce runs once per group. */
public class GroupbyDataSetX {
    private final DataSetX source;
    private final String[] keys;

    GroupbyDataSetX(DataSetX source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public DataSetX reduceGroup(GroupReduceFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : source.groups(keys).values()) {
            List<RowX> rows = new ArrayList<>(group.size());
            for (Object[] r : group) {
                rows.add(new RowX(r.clone()));
            }
            func.reduce(rows, row -> out.add(row.values()));
        }
        return new DataSetX(source.session, func.getResultRowMeta(), out);
    }
}
