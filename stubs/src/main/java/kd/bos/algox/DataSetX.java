// Stand-in of the host platform class kd.bos.algox.DataSetX, written from this project's callers.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/**
 * The rows of an algox job, held in memory. Each operation returns a new DataSetX; expression forms
 * (select, filter, orderBy) are those of kd.bos.algo.DataSet.
 */
public class DataSetX {
    final JobSession session;
    private final RowMeta meta;
    private final List<Object[]> rows;

    DataSetX(JobSession session, RowMeta meta, List<Object[]> rows) {
        this.session = session;
        this.meta = meta;
        this.rows = rows;
    }

    static DataSetX of(JobSession session, DataSet ds) {
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            rows.add(v);
        }
        return new DataSetX(session, ds.getRowMeta(), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rows() {
        return rows;
    }

    DataSet toDataSet() {
        DataSetBuilder b = Algo.create("algox").createDataSetBuilder(getRowMeta());
        for (Object[] r : rows()) {
            b.append(r);
        }
        return b.build();
    }

    private DataSetX next(RowMeta m, List<Object[]> r) {
        return new DataSetX(session, m, r);
    }

    private DataSetX next(DataSet ds) {
        return of(session, ds);
    }

    /** Rows always run as one ordered stream here, so this changes nothing. */
    public void setSingleParallel(boolean single) {
    }

    public DataSetX map(MapFunction func) {
        RowMeta result = func.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            out.add(func.map(new RowX(r.clone())).values());
        }
        return next(result, out);
    }

    public DataSetX filter(FilterFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (func.test(new RowX(r.clone()))) {
                out.add(r);
            }
        }
        return next(getRowMeta(), out);
    }

    public DataSetX filter(String expr, Map<String, Object> params) {
        return next(toDataSet().filter(expr, params));
    }

    public DataSetX select(String[] fields) {
        return next(toDataSet().select(fields));
    }

    public DataSetX orderBy(String[] fields) {
        return next(toDataSet().orderBy(fields));
    }

    public DataSetX top(int n) {
        return next(toDataSet().top(n));
    }

    /** Keeps the first row of each distinct combination of fields. */
    public DataSetX distinct(String[] fields) {
        int[] idx = indexes(fields);
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (seen.add(key(r, idx))) {
                out.add(r);
            }
        }
        return next(getRowMeta(), out);
    }

    /** Appends columns holding the given constant values. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        RowMeta m = getRowMeta();
        Field[] all = new Field[m.getFieldCount() + fields.length];
        System.arraycopy(m.getFields(), 0, all, 0, m.getFieldCount());
        System.arraycopy(fields, 0, all, m.getFieldCount(), fields.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] v = new Object[all.length];
            System.arraycopy(r, 0, v, 0, r.length);
            for (int i = 0; i < fields.length; i++) {
                v[r.length + i] = values == null || i >= values.length ? null : values[i];
            }
            out.add(v);
        }
        return next(new RowMeta(all), out);
    }

    /** One row, one Long column named field: the number of rows whose field is not null. */
    public DataSetX count(String field) {
        int i = getRowMeta().getFieldIndex(field);
        long n = rows().stream().filter(r -> r[i] != null).count();
        List<Object[]> out = new ArrayList<>();
        out.add(new Object[]{n});
        return next(new RowMeta(new Field[]{new Field(field, DataType.LongType)}), out);
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, kd.bos.algo.JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, kd.bos.algo.JoinType.LEFT);
    }

    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetX(this, right, kd.bos.algo.JoinType.RIGHT);
    }

    /** Registers this data as the job's output; JobSession.commit computes it. */
    public void output(DataSetOutput output) {
        session.addOutput(output, this);
    }

    int[] indexes(String[] fields) {
        int[] idx = new int[fields.length];
        for (int k = 0; k < idx.length; k++) {
            idx[k] = getRowMeta().getFieldIndex(fields[k]);
        }
        return idx;
    }

    static List<Object> key(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = r[i];
            k.add(v instanceof Number && !(v instanceof Double) ? new java.math.BigDecimal(v.toString()).stripTrailingZeros() : v);
        }
        return k;
    }

    /** Rows grouped by key, groups in first-seen order. */
    Map<List<Object>, List<Object[]>> groups(String[] fields) {
        int[] idx = indexes(fields);
        Map<List<Object>, List<Object[]>> g = new LinkedHashMap<>();
        for (Object[] r : rows()) {
            g.computeIfAbsent(key(r, idx), x -> new ArrayList<>()).add(r);
        }
        return g;
    }
}
