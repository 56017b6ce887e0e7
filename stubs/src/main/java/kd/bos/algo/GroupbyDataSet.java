// Stand-in of the host platform class kd.bos.algo.GroupbyDataSet, written from this project's callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** groupBy(keys).sum/count/max/min/avg(field[, alias])...finish(): one row per key, keys first, in first-seen order. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias);
    }

    public GroupbyDataSet avg(String field) {
        return agg("avg", field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return agg("avg", field, alias);
    }

    /** Row count of each group, in a column named "count". */
    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    private GroupbyDataSet agg(String fn, String field, String alias) {
        aggs.add(new String[]{fn, field, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        DataSet keyed = DataSet.project(meta, source.rest(), keys, null);
        RowMeta km = keyed.getRowMeta();
        int kn = km.getFieldCount();
        List<Field> fields = new ArrayList<>(List.of(km.getFields()));
        int[] idx = new int[aggs.size()];
        for (int a = 0; a < idx.length; a++) {
            String[] g = aggs.get(a);
            idx[a] = g[1] == null ? -1 : meta.getFieldIndex(g[1]);
            DataType t = g[0].equals("count") ? DataType.LongType
                    : g[0].equals("avg") ? DataType.BigDecimalType
                    : g[0].equals("sum") && meta.getDataType(idx[a]) == DataType.IntegerType ? DataType.LongType
                    : meta.getDataType(idx[a]);
            fields.add(new Field(g[2], t));
        }
        RowMeta out = new RowMeta(fields.toArray(new Field[0]));
        Map<DataSet.Key, Object[]> groups = new LinkedHashMap<>();
        Map<DataSet.Key, long[]> counts = new LinkedHashMap<>();
        List<Object[]> rows = source.rest();
        List<Object[]> keyRows = keyed.rest();
        for (int r = 0; r < rows.size(); r++) {
            Object[] kv = keyRows.get(r);
            DataSet.Key key = new DataSet.Key(kv);
            Object[] acc = groups.computeIfAbsent(key, x -> {
                Object[] v = new Object[fields.size()];
                System.arraycopy(kv, 0, v, 0, kn);
                return v;
            });
            long[] cnt = counts.computeIfAbsent(key, x -> new long[idx.length + 1]);
            cnt[idx.length]++;
            for (int a = 0; a < idx.length; a++) {
                String fn = aggs.get(a)[0];
                Object v = idx[a] < 0 ? null : rows.get(r)[idx[a]];
                int at = kn + a;
                if (fn.equals("count")) {
                    acc[at] = cnt[idx.length];
                } else if (v != null) {
                    cnt[a]++;
                    if (fn.equals("sum") || fn.equals("avg")) {
                        BigDecimal s = acc[at] == null ? ExprEval.num(v) : ExprEval.num(acc[at]).add(ExprEval.num(v));
                        acc[at] = fn.equals("sum") ? DataType.fit(out.getDataType(at), s) : s;
                    } else if (acc[at] == null || (ExprEval.compare(v, acc[at]) < 0) == fn.equals("min")
                            && ExprEval.compare(v, acc[at]) != 0) {
                        acc[at] = v;
                    }
                }
            }
        }
        for (Map.Entry<DataSet.Key, Object[]> e : groups.entrySet()) {
            long[] cnt = counts.get(e.getKey());
            for (int a = 0; a < idx.length; a++) {
                Object[] acc = e.getValue();
                if (aggs.get(a)[0].equals("avg") && acc[kn + a] != null) {
                    acc[kn + a] = ExprEval.num(acc[kn + a]).divide(BigDecimal.valueOf(cnt[a]), 10, java.math.RoundingMode.HALF_UP)
                            .stripTrailingZeros();
                }
            }
        }
        return new DataSet(out, new ArrayList<>(groups.values()));
    }
}
