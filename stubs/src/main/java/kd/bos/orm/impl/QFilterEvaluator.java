// Stand-in of the host platform's filter evaluation, written from this project's callers (QFilter on loaded objects).
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * Decides whether data matches a QFilter. A property path may pass through basedata references
 * ("org.name"), entries and multi-basedata ("entry.field", "users.fbasedataid.number", "users.number");
 * a condition holds when any value found on the path satisfies it.
 */
public final class QFilterEvaluator {
    private QFilterEvaluator() {
    }

    public static boolean matches(QFilter[] filters, Function<String, List<Object>> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(f, resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(QFilter f, Function<String, List<Object>> resolver) {
        boolean result = condition(f, resolver);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            boolean next = matches(n.getFilter(), resolver);
            result = n.isAnd() ? result && next : result || next;
        }
        return result;
    }

    private static boolean condition(QFilter f, Function<String, List<Object>> resolver) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
        Object expected = f.getValue();
        if (QCP.ftlike.equals(cp) || "match".equals(cp)) {
            for (String p : prop.split(",")) {
                for (Object v : resolver.apply(p.trim())) {
                    if (v != null && text(v).contains(String.valueOf(expected))) {
                        return true;
                    }
                }
            }
            return false;
        }
        List<Object> actuals = prop.matches("-?\\d+(\\.\\d+)?") ? Collections.singletonList(new BigDecimal(prop))
                : resolver.apply(prop);
        if (f.isExpressValue() && expected instanceof String && !((String) expected).isEmpty()) {
            expected = resolver.apply((String) expected).stream().findFirst().orElse(null);
        }
        boolean negative = "not in".equals(cp) || "not like".equals(cp) || "!=".equals(cp) || "<>".equals(cp);
        if (negative) {
            String positive = "not in".equals(cp) ? "in" : "not like".equals(cp) ? "like" : "=";
            for (Object a : actuals) {
                if (a == null && !(expected instanceof QEmptyValue)) {
                    return false;
                }
                if (test(positive, a, expected)) {
                    return false;
                }
            }
            return true;
        }
        for (Object a : actuals) {
            if (test(cp, a, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(String cp, Object actual, Object expected) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "=":
            case "==":
                return equal(actual, expected);
            case "in":
                for (Object e : values(expected)) {
                    if (equal(actual, e)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return actual != null && expected != null && likePattern(expected.toString()).matcher(text(actual)).matches();
            case ">":
                return compare(actual, expected) > 0;
            case ">=":
                return compare(actual, expected) >= 0;
            case "<":
                return compare(actual, expected) < 0 && actual != null;
            case "<=":
                return compare(actual, expected) <= 0 && actual != null;
            default:
                throw new IllegalArgumentException("filter operator not supported: " + cp);
        }
    }

    public static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    private static String text(Object v) {
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        return String.valueOf(v);
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    public static boolean equal(Object actual, Object expected) {
        if (expected instanceof QEmptyValue) {
            return actual == null || isBlank(actual);
        }
        actual = plain(actual);
        expected = plain(expected);
        if (actual == null || expected == null) {
            return false;
        }
        if (actual instanceof ILocaleString) {
            for (String s : ((Map<String, String>) actual).values()) {
                if (expected.toString().equals(s)) {
                    return true;
                }
            }
            return false;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return DynamicProperty.toBoolean(actual).equals(DynamicProperty.toBoolean(expected));
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return DynamicProperty.toBigDecimal(actual).compareTo(DynamicProperty.toBigDecimal(expected)) == 0;
            } catch (RuntimeException e) {
                return actual.toString().equals(expected.toString());
            }
        }
        if (actual instanceof Date || expected instanceof Date) {
            return compare(actual, expected) == 0;
        }
        return actual.toString().equals(expected.toString());
    }

    private static boolean isBlank(Object v) {
        Object p = plain(v);
        if (p instanceof ILocaleString) {
            String s = ((ILocaleString) p).getLocaleValue();
            return s == null || s.trim().isEmpty();
        }
        return p == null || (p instanceof Number && ((Number) p).doubleValue() == 0d)
                || p.toString().trim().isEmpty();
    }

    /** Orders two values: numbers by value, dates by time, other values by text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return DynamicProperty.toBigDecimal(a).compareTo(DynamicProperty.toBigDecimal(b));
            } catch (RuntimeException e) {
                return text(a).compareTo(text(b));
            }
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return text(a).compareTo(text(b));
    }

    /** The values on a property path of an object; several when the path passes through collections. */
    public static List<Object> resolve(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        resolve(obj, path, out);
        return out;
    }

    private static void resolve(DynamicObject obj, String path, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        IDataEntityProperty p = obj.getDataEntityType().getProperties().get(path);
        if (p != null) {
            Object v = p.getValue(obj);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                if (rows.isEmpty()) {
                    out.add(null);
                }
                for (DynamicObject row : rows) {
                    out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
                }
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (obj.containsProperty("fbasedataid")) {
                resolve(obj.getDynamicObject("fbasedataid"), path, out);
                return;
            }
            throw new IllegalArgumentException("entity " + obj.getDataEntityType().getName() + " has no property " + path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if (!obj.containsProperty(head) && obj.containsProperty("fbasedataid")) {
            resolve(obj.getDynamicObject("fbasedataid"), path, out);
            return;
        }
        if ("id".equals(rest) && obj.containsProperty(head + "_id")) {
            Object id = obj.get(head + "_id");
            out.add(id instanceof Number && ((Number) id).longValue() == 0L ? null : id);
            return;
        }
        Object v = obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                resolve(row, rest, out);
            }
        } else if (v instanceof DynamicObject) {
            resolve((DynamicObject) v, rest, out);
        } else if (v == null) {
            out.add(null);
        } else {
            throw new IllegalArgumentException("cannot follow " + path + " in " + obj.getDataEntityType().getName());
        }
    }
}
