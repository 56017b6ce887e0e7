// Part of the stand-in of the host platform package kd.bos.algo: the expression evaluator behind
// DataSet.select/filter/addField/updateField and DataSetX.select/filter, written from this project's callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Compiles one expression against a RowMeta: column names, named parameters (a bare name that is a key
 * of the params map), literals ('x', "x", numbers, true/false/null), + - * / %, = == <> != > < >= <=,
 * [not] in (list | param), [not] like, is [not] null, and/or/not, case when ... then ... else ... end,
 * parentheses, and the functions isnull/ifnull/coalesce, substring, len, upper, lower, trim, concat.
 */
public final class ExprEval {
    /** A compiled expression; eval reads one row's values. */
    public interface Node {
        Object eval(Object[] row);

        default DataType type() {
            return DataType.UnknownType;
        }
    }

    private final String src;
    private final RowMeta meta;
    private final Map<String, Object> params;
    private final List<String> toks = new ArrayList<>();
    private int p;

    private ExprEval(String src, RowMeta meta, Map<String, Object> params) {
        this.src = src;
        this.meta = meta;
        this.params = params;
        tokenize();
    }

    public static Node compile(String expr, RowMeta meta, Map<String, Object> params) {
        ExprEval e = new ExprEval(expr, meta, params);
        Node n = e.or();
        if (e.p < e.toks.size()) {
            throw new AlgoException("Unexpected '%s' in expression: %s", e.toks.get(e.p), expr);
        }
        return n;
    }

    /** Splits "expr as alias" (the last top-level " as ") into {expr, alias}; alias is null when absent. */
    public static String[] splitAlias(String item) {
        String s = item.trim();
        int depth = 0;
        int found = -1;
        boolean quote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && i > 0 && Character.isWhitespace(c) && s.regionMatches(true, i + 1, "as", 0, 2)
                    && i + 3 < s.length() && Character.isWhitespace(s.charAt(i + 3))) {
                found = i;
            }
        }
        return found < 0 ? new String[]{s, null} : new String[]{s.substring(0, found).trim(), s.substring(found + 4).trim()};
    }

    public static boolean isTrue(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    /** Compares two values the way filters and orderBy do: numbers by value, dates by time, else as strings. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return num(a).compareTo(num(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(isTrue(a), isTrue(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return num(a).compareTo(num(b));
            } catch (NumberFormatException e) {
                // fall through to text
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = (Date) DataType.TimestampType.convertValue(a);
            Date db = (Date) DataType.TimestampType.convertValue(b);
            return Long.compare(da.getTime(), db.getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    // ---- tokenizer ----
    private void tokenize() {
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder().append('\'');
                int j = i + 1;
                while (j < n) {
                    char d = src.charAt(j);
                    if (d == '\\' && j + 1 < n) {
                        b.append(src.charAt(j + 1));
                        j += 2;
                    } else if (d == c && j + 1 < n && src.charAt(j + 1) == c) {
                        b.append(c);
                        j += 2;
                    } else if (d == c) {
                        break;
                    } else {
                        b.append(d);
                        j++;
                    }
                }
                toks.add(b.toString());
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (src.charAt(j) == 'L' || src.charAt(j) == 'l')) {
                    j++;
                }
                toks.add("#" + src.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '@' || c == ':' && i + 1 < n && Character.isLetter(src.charAt(i + 1))) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || "_$.!".indexOf(src.charAt(j)) >= 0)
                        && !(src.charAt(j) == '!' && j + 1 < n && src.charAt(j + 1) == '=')) {
                    j++;
                }
                toks.add(src.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < n ? src.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals(">=") || two.equals("<=") || two.equals("==")) {
                    toks.add(two);
                    i += 2;
                } else {
                    toks.add(String.valueOf(c));
                    i++;
                }
            }
        }
    }

    private String peek() {
        return p < toks.size() ? toks.get(p) : "";
    }

    private boolean kw(String w) {
        if (peek().equalsIgnoreCase(w)) {
            p++;
            return true;
        }
        return false;
    }

    private boolean kw2(String w1, String w2) {
        if (peek().equalsIgnoreCase(w1) && p + 1 < toks.size() && toks.get(p + 1).equalsIgnoreCase(w2)) {
            p += 2;
            return true;
        }
        return false;
    }

    private void expect(String w) {
        if (!kw(w)) {
            throw new AlgoException("Expected '%s' at '%s' in expression: %s", w, peek(), src);
        }
    }

    // ---- grammar ----
    private Node or() {
        Node l = and();
        while (kw("or")) {
            Node a = l;
            Node b = and();
            l = bool(r -> isTrue(a.eval(r)) || isTrue(b.eval(r)));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (kw("and")) {
            Node a = l;
            Node b = not();
            l = bool(r -> isTrue(a.eval(r)) && isTrue(b.eval(r)));
        }
        return l;
    }

    private Node not() {
        if (kw("not")) {
            Node a = not();
            return bool(r -> !isTrue(a.eval(r)));
        }
        return cmp();
    }

    private Node cmp() {
        Node l = add();
        while (true) {
            String op = peek();
            Node a = l;
            if (op.equals("=") || op.equals("==") || op.equals("<>") || op.equals("!=") || op.equals(">") || op.equals("<")
                    || op.equals(">=") || op.equals("<=")) {
                p++;
                Node b = add();
                l = bool(r -> {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    if (x == null || y == null) {
                        return false;
                    }
                    int c = compare(x, y);
                    switch (op) {
                        case "=": case "==": return c == 0;
                        case "<>": case "!=": return c != 0;
                        case ">": return c > 0;
                        case "<": return c < 0;
                        case ">=": return c >= 0;
                        default: return c <= 0;
                    }
                });
            } else if (kw2("is", "null")) {
                l = bool(r -> a.eval(r) == null);
            } else if (peek().equalsIgnoreCase("is") && p + 2 < toks.size() && toks.get(p + 1).equalsIgnoreCase("not")) {
                p += 2;
                expect("null");
                l = bool(r -> a.eval(r) != null);
            } else if (kw("in")) {
                l = in(a, false);
            } else if (kw2("not", "in")) {
                l = in(a, true);
            } else if (kw("like")) {
                l = like(a, add(), false);
            } else if (kw2("not", "like")) {
                l = like(a, add(), true);
            } else {
                return l;
            }
        }
    }

    /** "x in (a, b, param)" or "x in param", where a parameter may hold a collection or an array. */
    private Node in(Node a, boolean negate) {
        List<Node> items = new ArrayList<>();
        if (!kw("(")) {
            items.add(primary());
        } else {
            if (!peek().equals(")")) {
                do {
                    items.add(add());
                } while (kw(","));
            }
            expect(")");
        }
        return bool(r -> {
            Object x = a.eval(r);
            if (x == null) {
                return false;
            }
            boolean hit = false;
            for (Node item : items) {
                Object v = item.eval(r);
                if (v instanceof Collection || v instanceof Object[]) {
                    for (Object o : v instanceof Collection ? ((Collection<?>) v).toArray() : (Object[]) v) {
                        hit |= same(x, o);
                    }
                } else {
                    hit |= same(x, v);
                }
            }
            return hit != negate;
        });
    }

    private Node like(Node a, Node pat, boolean negate) {
        return bool(r -> {
            Object x = a.eval(r);
            Object y = pat.eval(r);
            if (x == null || y == null) {
                return false;
            }
            StringBuilder re = new StringBuilder();
            String s = y.toString();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    re.append(Pattern.quote(String.valueOf(s.charAt(++i))));
                } else if (c == '%') {
                    re.append(".*");
                } else if (c == '_') {
                    re.append('.');
                } else {
                    re.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(x.toString()).matches() != negate;
        });
    }

    private Node add() {
        Node l = mul();
        while (peek().equals("+") || peek().equals("-")) {
            boolean plus = toks.get(p++).equals("+");
            Node a = l;
            Node b = mul();
            DataType t = numType(a.type(), b.type());
            l = node(r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                if (plus && (x instanceof String || y instanceof String)) {
                    return String.valueOf(x == null ? "" : x) + (y == null ? "" : y);
                }
                if (x == null || y == null) {
                    return null;
                }
                return t.convertValue(plus ? num(x).add(num(y)) : num(x).subtract(num(y)));
            }, a.type() == DataType.StringType ? DataType.StringType : t);
        }
        return l;
    }

    private Node mul() {
        Node l = unary();
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            String op = toks.get(p++);
            Node a = l;
            Node b = unary();
            DataType t = op.equals("/") ? DataType.BigDecimalType : numType(a.type(), b.type());
            l = node(r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                if (x == null || y == null) {
                    return null;
                }
                BigDecimal bx = num(x);
                BigDecimal by = num(y);
                if (!op.equals("*") && by.signum() == 0) {
                    return null;
                }
                BigDecimal v = op.equals("*") ? bx.multiply(by) : op.equals("%") ? bx.remainder(by)
                        : bx.divide(by, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                return t.convertValue(v);
            }, t);
        }
        return l;
    }

    private static DataType numType(DataType a, DataType b) {
        if (a == DataType.IntegerType && b == DataType.IntegerType) {
            return DataType.IntegerType;
        }
        if ((a == DataType.IntegerType || a == DataType.LongType) && (b == DataType.IntegerType || b == DataType.LongType)) {
            return DataType.LongType;
        }
        return DataType.BigDecimalType;
    }

    private Node unary() {
        if (kw("-")) {
            Node a = unary();
            return node(r -> {
                Object x = a.eval(r);
                return x == null ? null : a.type().convertValue(num(x).negate());
            }, a.type());
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw new AlgoException("Unexpected end of expression: %s", src);
        }
        p++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1);
            return node(r -> s, DataType.StringType);
        }
        if (t.startsWith("#")) {
            String s = t.substring(1);
            Object v;
            DataType type;
            if (s.endsWith("L") || s.endsWith("l")) {
                v = Long.valueOf(s.substring(0, s.length() - 1));
                type = DataType.LongType;
            } else if (s.contains(".")) {
                v = new BigDecimal(s);
                type = DataType.BigDecimalType;
            } else {
                long l = Long.parseLong(s);
                v = l == (int) l ? (Object) (int) l : (Object) l;
                type = v instanceof Integer ? DataType.IntegerType : DataType.LongType;
            }
            Object c = v;
            return node(r -> c, type);
        }
        String low = t.toLowerCase(Locale.ROOT);
        if (low.equals("true") || low.equals("false")) {
            Boolean b = Boolean.valueOf(low);
            return node(r -> b, DataType.BooleanType);
        }
        if (low.equals("null")) {
            return node(r -> null, DataType.UnknownType);
        }
        if (low.equals("case")) {
            return caseWhen();
        }
        if (peek().equals("(")) {
            return function(low);
        }
        String name = t.startsWith("@") || t.startsWith(":") ? t.substring(1) : t;
        if (params != null && params.containsKey(name)) {
            Object v = params.get(name);
            return node(r -> v, typeOf(v));
        }
        int i = meta.getFieldIndex(name, false);
        if (i < 0) {
            throw new AlgoException("Unknown field or parameter '%s' in expression: %s", t, src);
        }
        return node(r -> r[i], meta.getDataType(i));
    }

    private static DataType typeOf(Object v) {
        return v instanceof String ? DataType.StringType : v instanceof Integer ? DataType.IntegerType
                : v instanceof Long ? DataType.LongType : v instanceof BigDecimal ? DataType.BigDecimalType
                : v instanceof Boolean ? DataType.BooleanType : v instanceof Date ? DataType.TimestampType : DataType.UnknownType;
    }

    private Node caseWhen() {
        boolean simple = !peek().equalsIgnoreCase("when");
        Node subject = simple ? or() : null;
        List<Node[]> arms = new ArrayList<>();
        while (kw("when")) {
            Node cond = or();
            expect("then");
            arms.add(new Node[]{cond, or()});
        }
        Node other = kw("else") ? or() : null;
        expect("end");
        DataType type = arms.isEmpty() ? DataType.UnknownType : arms.get(0)[1].type();
        if (type == DataType.UnknownType && other != null) {
            type = other.type();
        }
        return node(r -> {
            for (Node[] arm : arms) {
                if (simple ? same(subject.eval(r), arm[0].eval(r)) : isTrue(arm[0].eval(r))) {
                    return arm[1].eval(r);
                }
            }
            return other == null ? null : other.eval(r);
        }, type);
    }

    private Node function(String fn) {
        expect("(");
        List<Node> args = new ArrayList<>();
        if (!peek().equals(")")) {
            do {
                args.add(or());
            } while (kw(","));
        }
        expect(")");
        switch (fn) {
            case "isnull": case "ifnull": case "coalesce": case "nvl":
                return node(r -> {
                    for (Node a : args) {
                        Object v = a.eval(r);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                }, args.get(0).type());
            case "upper": case "lower": case "trim":
                return node(r -> {
                    Object v = args.get(0).eval(r);
                    if (v == null) {
                        return null;
                    }
                    String s = v.toString();
                    return fn.equals("upper") ? s.toUpperCase(Locale.ROOT) : fn.equals("lower") ? s.toLowerCase(Locale.ROOT) : s.trim();
                }, DataType.StringType);
            case "len": case "length":
                return node(r -> {
                    Object v = args.get(0).eval(r);
                    return v == null ? null : v.toString().length();
                }, DataType.IntegerType);
            case "substring": case "substr":
                return node(r -> {
                    Object v = args.get(0).eval(r);
                    if (v == null) {
                        return null;
                    }
                    String s = v.toString();
                    int from = Math.max(0, num(args.get(1).eval(r)).intValue() - 1);
                    int to = args.size() > 2 ? Math.min(s.length(), from + num(args.get(2).eval(r)).intValue()) : s.length();
                    return from >= s.length() ? "" : s.substring(from, Math.max(from, to));
                }, DataType.StringType);
            case "concat":
                return node(r -> {
                    StringBuilder b = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(r);
                        b.append(v == null ? "" : v);
                    }
                    return b.toString();
                }, DataType.StringType);
            default:
                throw new AlgoException("Unsupported function '%s' in expression: %s", fn, src);
        }
    }

    private static Node bool(java.util.function.Predicate<Object[]> f) {
        return node(f::test, DataType.BooleanType);
    }

    private static Node node(java.util.function.Function<Object[], Object> f, DataType type) {
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                return f.apply(row);
            }

            @Override
            public DataType type() {
                return type;
            }
        };
    }
}
