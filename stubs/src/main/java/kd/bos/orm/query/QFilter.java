// Stand-in of the host platform class kd.bos.orm.query.QFilter, written from this project's callers.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A condition "property cp value" followed by nested filters joined with AND / OR, read left to
 * right: a.and(b).or(c) is ((a AND b) OR c). and/or change this filter and return it.
 * Evaluation against data is done by the ORM stand-in (kd.bos.orm.impl.QFilterEvaluator).
 */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim();
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter ftlike(String value, String properties) {
        return new QFilter(properties, QCP.ftlike, value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }
    public Object getOriginValue() { return value; }
    public boolean isExpressValue() { return expressValue; }
    public boolean isJoinSQLFilter() { return false; }
    public void __setProperty(String property) { this.property = property; }
    public void __setCP(String cp) { this.cp = cp; }
    public void __setValue(Object value) { this.value = value; }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public void clearNests() {
        nests.clear();
    }

    /** Every property named in this filter and its nests. */
    public String[] getProperties() {
        Set<String> set = new LinkedHashSet<>();
        collect(set);
        return set.toArray(new String[0]);
    }

    private void collect(Set<String> set) {
        set.add(property);
        for (QFilterNest n : nests) {
            n.getFilter().collect(set);
        }
    }

    public QFilter[] toArray() {
        if (getNests(true).stream().anyMatch(n -> !n.isAnd())) {
            return new QFilter[] {this}; // an "or" does not split into filters that all must hold
        }
        List<QFilter> list = new ArrayList<>();
        list.add(__copy(false));
        for (QFilterNest n : nests) {
            list.addAll(List.of(n.getFilter().toArray()));
        }
        return list.toArray(new QFilter[0]);
    }

    public QFilter __copy(boolean withNests) {
        QFilter f = new QFilter(property, cp, value, expressValue);
        if (withNests) {
            for (QFilterNest n : nests) {
                f.nests.add(new QFilterNest(n.op, n.filter.copy()));
            }
        }
        return f;
    }

    public QFilter copy() {
        return __copy(true);
    }

    /** A copy where each condition (this one and every nested one) is replaced by fn's result. */
    public QFilter trans(Function<QFilter, QFilter> fn) {
        QFilter head = fn.apply(__copy(false));
        QFilter result = head == null ? __copy(false) : head;
        for (QFilterNest n : nests) {
            QFilter t = n.filter.trans(fn);
            result.nests.add(new QFilterNest(n.op, t));
        }
        return result;
    }

    /** JSON text holding the readable condition and the filter's bytes, {"filter": ..., "data": ...}. */
    public String toSerializedString() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            JSONObject json = new JSONObject(true);
            json.put("filter", toString());
            json.put("data", Base64.getEncoder().encodeToString(bytes.toByteArray()));
            return json.toJSONString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String s) {
        byte[] data = Base64.getDecoder().decode(JSON.parseObject(s).getString("data"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (nests.isEmpty()) {
            return condition();
        }
        sb.append('(').append(condition()).append(')');
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    /** Like toString, with each value written by the given function. */
    public String __toStringWithParamEncode(Function<Object, String> encode) {
        String cond = QCP.is_null.equalsIgnoreCase(cp) || QCP.is_notnull.equalsIgnoreCase(cp) ? property + " " + cp
                : property + " " + cp + " " + encode.apply(value);
        if (nests.isEmpty()) {
            return cond;
        }
        StringBuilder sb = new StringBuilder("(").append(cond).append(')');
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter.__toStringWithParamEncode(encode)).append(')');
        }
        return sb.toString();
    }

    private String condition() {
        if (QCP.is_null.equalsIgnoreCase(cp) || QCP.is_notnull.equalsIgnoreCase(cp)) {
            return property + " " + cp;
        }
        return property + " " + cp + " " + literal(value, expressValue);
    }

    static String literal(Object v, boolean express) {
        if (v == null) {
            return "null";
        }
        if (express || v instanceof Number || v instanceof Boolean || v instanceof QEmptyValue) {
            return v.toString();
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : arrayToList(v);
            StringBuilder sb = new StringBuilder("(");
            for (Object o : c) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(literal(o, false));
            }
            return sb.append(')').toString();
        }
        if (v instanceof Date) {
            v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    static List<Object> arrayToList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() { return op; }
        public QFilter getFilter() { return filter; }
        public boolean isAnd() { return "AND".equals(op); }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }

    /** Reads the filter text that toString writes, and simple "a = ? and (b in (?, ?) or c is null)". */
    private static final class Parser {
        private final String s;
        private final Object[] params;
        private int pos;
        private int paramIndex;

        Parser(String s, Object[] params) {
            this.s = s == null ? "" : s;
            this.params = params == null ? new Object[0] : params;
        }

        QFilter parse() {
            QFilter f = expression();
            skipWs();
            if (pos < s.length()) {
                throw new IllegalArgumentException("cannot read filter: " + s);
            }
            return f;
        }

        private QFilter expression() {
            QFilter first = term();
            while (true) {
                String kw = peekWord();
                if ("AND".equalsIgnoreCase(kw)) {
                    pos = wordEnd();
                    first.and(term());
                } else if ("OR".equalsIgnoreCase(kw)) {
                    pos = wordEnd();
                    first.or(term());
                } else {
                    return first;
                }
            }
        }

        private QFilter term() {
            skipWs();
            if (pos < s.length() && s.charAt(pos) == '(') {
                int save = pos;
                pos++;
                try {
                    QFilter inner = expression();
                    skipWs();
                    if (pos < s.length() && s.charAt(pos) == ')') {
                        pos++;
                        return inner;
                    }
                } catch (RuntimeException e) {
                    // not a group
                }
                pos = save;
            }
            return condition();
        }

        private QFilter condition() {
            skipWs();
            int start = pos;
            while (pos < s.length() && !isOpChar(s.charAt(pos)) && !Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            String property = s.substring(start, pos);
            skipWs();
            String cp = operator();
            if (cp.endsWith("null")) {
                return new QFilter(property, cp, null);
            }
            skipWs();
            boolean[] express = new boolean[1];
            Object value = value(express);
            return new QFilter(property, cp, value, express[0]);
        }

        private String operator() {
            for (String op : new String[] {"is not null", "is null", "not in", "not like", "ftlike", "like", "in",
                    "<>", "!=", ">=", "<=", "=", ">", "<", "match"}) {
                if (s.regionMatches(true, pos, op, 0, op.length())) {
                    boolean word = Character.isLetter(op.charAt(0));
                    int end = pos + op.length();
                    if (!word || end >= s.length() || !Character.isLetterOrDigit(s.charAt(end))) {
                        pos = end;
                        return "<>".equals(op) ? "!=" : op.toLowerCase();
                    }
                }
            }
            throw new IllegalArgumentException("no operator at " + pos + " in: " + s);
        }

        private Object value(boolean[] express) {
            skipWs();
            char c = pos < s.length() ? s.charAt(pos) : ' ';
            if (c == '(') {
                pos++;
                List<Object> list = new ArrayList<>();
                while (true) {
                    skipWs();
                    if (s.charAt(pos) == ')') {
                        pos++;
                        return list;
                    }
                    Object v = value(express);
                    if (v instanceof Collection) {
                        list.addAll((Collection<?>) v);
                    } else if (v != null && v.getClass().isArray()) {
                        list.addAll(arrayToList(v));
                    } else {
                        list.add(v);
                    }
                    skipWs();
                    if (s.charAt(pos) == ',') {
                        pos++;
                    }
                }
            }
            if (c == '?') {
                pos++;
                Object p = paramIndex < params.length ? params[paramIndex++] : null;
                return p;
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < s.length()) {
                    char ch = s.charAt(pos++);
                    if (ch == '\'') {
                        if (pos < s.length() && s.charAt(pos) == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                return sb.toString();
            }
            int start = pos;
            while (pos < s.length() && s.charAt(pos) != ')' && s.charAt(pos) != ','
                    && !Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            String token = s.substring(start, pos);
            if (token.matches("-?\\d+")) {
                return token.length() < 19 ? (Object) Long.parseLong(token) : new BigDecimal(token);
            }
            if (token.matches("-?\\d*\\.\\d+")) {
                return new BigDecimal(token);
            }
            if ("null".equalsIgnoreCase(token)) {
                return null;
            }
            if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
                return Boolean.valueOf(token);
            }
            if (QEmptyValue.value.toString().equals(token)) {
                return QEmptyValue.value;
            }
            express[0] = true;
            return token;
        }

        private static boolean isOpChar(char c) {
            return c == '=' || c == '<' || c == '>' || c == '!';
        }

        private void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private String peekWord() {
            skipWs();
            int end = wordEnd();
            return s.substring(pos, end);
        }

        private int wordEnd() {
            int end = pos;
            while (end < s.length() && Character.isLetter(s.charAt(end))) {
                end++;
            }
            return end;
        }
    }
}
