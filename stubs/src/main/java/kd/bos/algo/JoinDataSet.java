// Stand-in of the host platform class kd.bos.algo.JoinDataSet, written from this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** join(..).on(left, right)[.on(..)].select(..).finish(): a hash join on equal key values (null never matches). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;
    private String[] mixedSelect;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * Fields of either side, each optionally "x as y": "left.x" / "right.x" name the side, a bare name is
     * looked up on the left side first.
     */
    public JoinDataSet select(String[] fields) {
        this.mixedSelect = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> joined = join(lm, left.rest(), rm, right.rest(), keys, type);
        // columns of the joined rows: left fields then right fields
        int ln = lm.getFieldCount();
        List<Field> fields = new ArrayList<>();
        List<Integer> source = new ArrayList<>();
        if (mixedSelect == null && leftSelect == null) {
            for (int i = 0; i < ln; i++) {
                fields.add(lm.getField(i));
                source.add(i);
            }
            for (int i = 0; i < rm.getFieldCount(); i++) {
                fields.add(rm.getField(i));
                source.add(ln + i);
            }
        } else if (mixedSelect != null) {
            for (String item : mixedSelect) {
                String[] ea = ExprEval.splitAlias(item);
                String name = ea[0];
                int at;
                if (name.startsWith("left.") && lm.getFieldIndex(name.substring(5), false) >= 0) {
                    at = lm.getFieldIndex(name.substring(5));
                } else if (name.startsWith("right.") && rm.getFieldIndex(name.substring(6), false) >= 0) {
                    at = ln + rm.getFieldIndex(name.substring(6));
                } else {
                    int i = lm.getFieldIndex(name, false);
                    at = i >= 0 ? i : ln + rm.getFieldIndex(name);
                }
                Field f = at < ln ? lm.getField(at) : rm.getField(at - ln);
                fields.add(ea[1] == null ? f : new Field(ea[1], f.getDataType()));
                source.add(at);
            }
        } else {
            pick(lm, leftSelect, 0, fields, source);
            pick(rm, rightSelect == null ? new String[0] : rightSelect, ln, fields, source);
        }
        List<Object[]> out = new ArrayList<>(joined.size());
        for (Object[] r : joined) {
            Object[] v = new Object[source.size()];
            for (int k = 0; k < v.length; k++) {
                v[k] = r[source.get(k)];
            }
            out.add(v);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private static void pick(RowMeta meta, String[] items, int offset, List<Field> fields, List<Integer> source) {
        for (String item : items) {
            String[] ea = ExprEval.splitAlias(item);
            int i = meta.getFieldIndex(ea[0]);
            fields.add(ea[1] == null ? meta.getField(i) : new Field(ea[1], meta.getDataType(i)));
            source.add(offset + i);
        }
    }

    /** Joins rows into left-values-then-right-values arrays. */
    private static List<Object[]> join(RowMeta lm, List<Object[]> lrows, RowMeta rm, List<Object[]> rrows, List<String[]> keys,
                               JoinType type) {
        int ln = lm.getFieldCount();
        int rn = rm.getFieldCount();
        int[] li = new int[keys.size()];
        int[] ri = new int[keys.size()];
        for (int k = 0; k < li.length; k++) {
            li[k] = lm.getFieldIndex(keys.get(k)[0]);
            ri[k] = rm.getFieldIndex(keys.get(k)[1]);
        }
        Map<DataSet.Key, List<Integer>> index = new HashMap<>();
        for (int j = 0; j < rrows.size(); j++) {
            DataSet.Key key = key(rrows.get(j), ri);
            if (!key.hasNull()) {
                index.computeIfAbsent(key, x -> new ArrayList<>()).add(j);
            }
        }
        List<Object[]> out = new ArrayList<>();
        Set<Integer> matchedRight = new HashSet<>();
        for (Object[] l : lrows) {
            DataSet.Key key = key(l, li);
            List<Integer> hits = type == JoinType.CROSS ? range(rrows.size()) : key.hasNull() ? null : index.get(key);
            if (hits == null || hits.isEmpty()) {
                if (type == JoinType.LEFT || type == JoinType.FULL) {
                    out.add(concat(l, new Object[rn]));
                }
                continue;
            }
            for (int j : hits) {
                matchedRight.add(j);
                out.add(concat(l, rrows.get(j)));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!matchedRight.contains(j)) {
                    out.add(concat(new Object[ln], rrows.get(j)));
                }
            }
        }
        return out;
    }

    private static List<Integer> range(int n) {
        List<Integer> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            l.add(i);
        }
        return l;
    }

    private static DataSet.Key key(Object[] row, int[] idx) {
        Object[] v = new Object[idx.length];
        for (int k = 0; k < idx.length; k++) {
            v[k] = row[idx[k]];
        }
        return new DataSet.Key(v);
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] r = new Object[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
