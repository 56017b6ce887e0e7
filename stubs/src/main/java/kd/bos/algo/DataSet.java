// Stand-in of the host platform class kd.bos.algo.DataSet, written from this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Rows held in memory. Reading (hasNext/next/iterator) moves one cursor forward, as a result set does;
 * the relational operations work on the rows not yet read and return a new DataSet.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not yet read, as value arrays (shared, not copied). */
    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    Row row(Object[] values) {
        return new ArrayRow(meta, values);
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** Number of unread rows with a non-null value in field (distinct values when distinct is true). */
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            if (r[i] != null && (!distinct || seen.add(Key.of(r[i])))) {
                n++;
            }
        }
        return n;
    }

    /** A second DataSet over the unread rows; reading one does not move the other. */
    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    public DataSet select(String fields) {
        return select(splitTop(fields));
    }

    /** Each item is a column, a constant or an expression, optionally followed by "as alias". */
    public DataSet select(String[] fields) {
        return project(meta, rest(), fields, null);
    }

    static DataSet project(RowMeta meta, List<Object[]> rows, String[] items, Map<String, Object> params) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(Arrays.asList(splitTop(item)));
        }
        Field[] fields = new Field[list.size()];
        ExprEval.Node[] nodes = new ExprEval.Node[list.size()];
        for (int k = 0; k < fields.length; k++) {
            String[] ea = ExprEval.splitAlias(list.get(k));
            int i = meta.getFieldIndex(ea[0], false);
            if (i >= 0) {
                Field f = meta.getField(i);
                fields[k] = ea[1] == null ? f : new Field(ea[1], f.getDataType());
                nodes[k] = r -> r[i];
            } else if (ea[0].equals("*")) {
                throw new AlgoException("'*' is not supported in select");
            } else {
                nodes[k] = ExprEval.compile(ea[0], meta, params);
                fields[k] = new Field(ea[1] == null ? ea[0] : ea[1], nodes[k].type());
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[nodes.length];
            for (int k = 0; k < v.length; k++) {
                v[k] = DataType.fit(fields[k].getDataType(), nodes[k].eval(r));
            }
            out.add(v);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        ExprEval.Node n = ExprEval.compile(expr, meta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (ExprEval.isTrue(n.eval(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet filter(FilterFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (func.test(row(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet map(MapFunction func) {
        RowMeta result = func.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(func.map(row(r)));
        }
        return new DataSet(result, out);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    /** Appends the other DataSets' rows; columns are matched by position. */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) {
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new AlgoException("union needs the same field count: %s vs %s", meta, o.meta);
            }
            for (Object[] r : o.rest()) {
                Object[] v = new Object[r.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = DataType.fit(meta.getDataType(i), r[i]);
                }
                out.add(v);
            }
        }
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(comparator(meta, fields));
        return new DataSet(meta, out);
    }

    /** Items like "name", "name desc", "name asc"; nulls sort first, and last when descending. */
    static Comparator<Object[]> comparator(RowMeta meta, String[] fields) {
        Comparator<Object[]> c = (a, b) -> 0;
        for (String item : fields) {
            for (String f : splitTop(item)) {
                String[] parts = f.trim().split("\\s+");
                int i = meta.getFieldIndex(parts[0]);
                boolean desc = parts.length > 1 && parts[1].toLowerCase(Locale.ROOT).startsWith("desc");
                Comparator<Object[]> one = (a, b) -> {
                    if (a[i] == null || b[i] == null) {
                        return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
                    }
                    return ExprEval.compare(a[i], b[i]);
                };
                c = c.thenComparing(desc ? one.reversed() : one);
            }
        }
        return c;
    }

    public DataSet distinct() {
        Map<Key, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(new Key(r), r);
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    public DataSet top(int n) {
        return range(0, n);
    }

    public DataSet limit(int start, int length) {
        return range(start, length);
    }

    /** length rows starting at start (0-based). */
    public DataSet range(int start, int length) {
        List<Object[]> r = rest();
        int from = Math.min(Math.max(start, 0), r.size());
        int to = (int) Math.min((long) from + Math.max(length, 0), r.size());
        return new DataSet(meta, new ArrayList<>(r.subList(from, to)));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.join("\t", meta.getFieldNames()));
        for (Object[] r : rest()) {
            b.append('\n');
            for (int i = 0; i < r.length; i++) {
                b.append(i == 0 ? "" : "\t").append(r[i]);
            }
        }
        return b.toString();
    }

    /** Splits "a, b as c, case when x in (1,2) then 1 end" at top-level commas. */
    static String[] splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                out.add(s.substring(from, i).trim());
                from = i + 1;
            }
        }
        if (s.substring(from).trim().length() > 0 || out.isEmpty()) {
            out.add(s.substring(from).trim());
        }
        out.removeIf(String::isEmpty);
        return out.toArray(new String[0]);
    }

    /** Value-based key of a row or of one value, for grouping, distinct and join. */
    static final class Key {
        private final Object[] values;

        Key(Object[] values) {
            this.values = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                this.values[i] = norm(values[i]);
            }
        }

        static Key of(Object... values) {
            return new Key(values);
        }

        private static Object norm(Object v) {
            if (v instanceof Number && !(v instanceof Double || v instanceof Float)) {
                return ExprEval.num(v).stripTrailingZeros();
            }
            if (v instanceof java.util.Date) {
                return ((java.util.Date) v).getTime();
            }
            return v;
        }

        boolean hasNull() {
            return Arrays.asList(values).contains(null);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && Arrays.equals(values, ((Key) o).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }

    static final class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
