// Stand-in of the host platform class kd.bos.formula.excel.FunDef, written from this project's callers.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.formula.functions.Avg;
import kd.bos.formula.functions.Count;
import kd.bos.formula.functions.Max;
import kd.bos.formula.functions.Min;
import kd.bos.formula.functions.Sum;

/** The built-in functions of the formula language and the value conversions they share. */
public final class FunDef {

    private static final Map<String, Function<Object[], Object>> FUNCS = new TreeMap<>();

    static {
        FUNCS.put("ROUND", a -> a[0] == null ? null : toNumber(a[0]).setScale(a.length > 1 ? toNumber(a[1]).intValue() : 0, RoundingMode.HALF_UP));
        FUNCS.put("INT", a -> a[0] == null ? null : toNumber(a[0]).setScale(0, RoundingMode.FLOOR));
        FUNCS.put("STRING", a -> a[0] == null ? null : toText(a[0]));
        FUNCS.put("LEFT", a -> a[0] == null ? null : left(toText(a[0]), a.length > 1 ? toNumber(a[1]).intValue() : 1));
        FUNCS.put("RIGHT", a -> {
            String s = a[0] == null ? null : toText(a[0]);
            int n = a.length > 1 ? toNumber(a[1]).intValue() : 1;
            return s == null ? null : s.substring(Math.max(0, s.length() - Math.max(0, n)));
        });
        FUNCS.put("REPT", a -> a[0] == null ? null : toText(a[0]).repeat(Math.max(0, toNumber(a[1]).intValue())));
        FUNCS.put("TRIM", a -> a[0] == null ? null : toText(a[0]).trim());
        FUNCS.put("LOWER", a -> a[0] == null ? null : toText(a[0]).toLowerCase(Locale.ROOT));
        FUNCS.put("UPPER", a -> a[0] == null ? null : toText(a[0]).toUpperCase(Locale.ROOT));
        // FIND(find, within[, start]): 1-based position, 0 when not found.
        FUNCS.put("FIND", a -> {
            int from = a.length > 2 && a[2] != null ? toNumber(a[2]).intValue() - 1 : 0;
            return toText(a[1]).indexOf(toText(a[0]), Math.max(0, from)) + 1;
        });
        FUNCS.put("CONCAT", a -> {
            StringBuilder sb = new StringBuilder();
            for (Object o : a) {
                sb.append(toText(o));
            }
            return sb.toString();
        });
        // SUBSTITUTE(text, old, new[, n]): every occurrence, or only the n-th.
        FUNCS.put("SUBSTITUTE", a -> {
            String s = toText(a[0]);
            String old = toText(a[1]);
            String rep = toText(a[2]);
            if (a.length < 4 || a[3] == null || old.isEmpty()) {
                return old.isEmpty() ? s : s.replace(old, rep);
            }
            int n = toNumber(a[3]).intValue();
            int at = -1;
            for (int i = 0; i < n; i++) {
                at = s.indexOf(old, at + 1);
                if (at < 0) {
                    return s;
                }
            }
            return s.substring(0, at) + rep + s.substring(at + old.length());
        });
        // REPLACE(text, start, count, new) as in a spreadsheet; REPLACE(text, old, new) replaces every old.
        FUNCS.put("REPLACE", a -> {
            String s = toText(a[0]);
            if (a.length == 3) {
                String old = toText(a[1]);
                return old.isEmpty() ? s : s.replace(old, toText(a[2]));
            }
            int start = Math.min(s.length(), Math.max(0, toNumber(a[1]).intValue() - 1));
            int end = Math.min(s.length(), start + Math.max(0, toNumber(a[2]).intValue()));
            return s.substring(0, start) + toText(a[3]) + s.substring(end);
        });
        // SUBSTRING(text, start[, count]) with a 1-based start.
        FUNCS.put("SUBSTRING", a -> {
            if (a[0] == null) {
                return null;
            }
            String s = toText(a[0]);
            int start = Math.min(s.length(), Math.max(0, toNumber(a[1]).intValue() - 1));
            int end = a.length > 2 ? Math.min(s.length(), start + Math.max(0, toNumber(a[2]).intValue())) : s.length();
            return s.substring(start, end);
        });
        FUNCS.put("NOW", a -> new Date());
        // TO_DATE(text[, pattern]), pattern yyyy-MM-dd by default.
        FUNCS.put("TO_DATE", a -> a[0] == null ? null : toDate(a[0], a.length > 1 && a[1] != null ? toText(a[1]) : null));
        // DATE(text) or DATE(year, month, day).
        FUNCS.put("DATE", a -> {
            if (a.length >= 3) {
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(toNumber(a[0]).intValue(), toNumber(a[1]).intValue() - 1, toNumber(a[2]).intValue());
                return cal.getTime();
            }
            return a[0] == null ? null : toDate(a[0], null);
        });
        FUNCS.put("QUARTER", a -> a[0] == null ? null : (localDate(toDate(a[0], null)).getMonthValue() - 1) / 3 + 1);
        // DATEDIF(start, end, unit): whole years "Y", months "M" or days "D" between the dates.
        FUNCS.put("DATEDIF", a -> {
            LocalDate from = localDate(toDate(a[0], null));
            LocalDate to = localDate(toDate(a[1], null));
            String unit = toText(a[2]).toUpperCase(Locale.ROOT);
            ChronoUnit u = "Y".equals(unit) ? ChronoUnit.YEARS : "M".equals(unit) ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
            return u.between(from, to);
        });
        FUNCS.put("EMPTY_TO_INT", a -> toNumber(isEmpty(a[0]) ? a[1] : a[0]).intValue());
        FUNCS.put("EMPTY_TO_NUMBER", a -> toNumber(isEmpty(a[0]) ? a[1] : a[0]));
        FUNCS.put("EMPTY_TO_TEXT", a -> toText(isEmpty(a[0]) ? a[1] : a[0]));
        FUNCS.put("SUM", a -> new Sum().call(a));
        FUNCS.put("MAX", a -> new Max().call(a));
        FUNCS.put("MIN", a -> new Min().call(a));
        FUNCS.put("AVG", a -> new Avg().call(a));
        FUNCS.put("COUNT", a -> new Count().call(a));
    }

    private FunDef() {
    }

    public static String[] getAllFuncNames() {
        List<String> names = new java.util.ArrayList<>(FUNCS.keySet());
        names.add("IF");
        return names.toArray(new String[0]);
    }

    static Object call(String name, List<Expr> params, MapExecuteContext ctx) {
        String key = name.toUpperCase(Locale.ROOT);
        if ("IF".equals(key)) {
            if (params.size() < 2) {
                throw new IllegalArgumentException("IF needs a condition and a value");
            }
            if (toBool(params.get(0).execute(ctx))) {
                return params.get(1).execute(ctx);
            }
            return params.size() > 2 ? params.get(2).execute(ctx) : Boolean.FALSE;
        }
        Function<Object[], Object> fn = FUNCS.get(key);
        if (fn == null) {
            throw new IllegalArgumentException("Unknown function in formula: " + name);
        }
        Object[] args = new Object[params.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = params.get(i).execute(ctx);
        }
        if (args.length == 0 && !"NOW".equals(key)) {
            throw new IllegalArgumentException(name + " needs arguments");
        }
        return fn.apply(args);
    }

    static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return toNumber(value).signum() != 0;
        }
        return value instanceof String && Boolean.parseBoolean(((String) value).trim());
    }

    /** A number as BigDecimal; text is parsed. */
    public static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value == null) {
            throw new IllegalArgumentException("A number is needed, got null");
        }
        return new BigDecimal(value.toString().trim());
    }

    static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }

    /** Orders two values: numbers by value, dates by time, the rest by text; null sorts first. */
    static int compare(Object l, Object r) {
        if (l == null || r == null) {
            return l == r ? 0 : (l == null ? -1 : 1);
        }
        if (l instanceof Number && r instanceof Number) {
            return toNumber(l).compareTo(toNumber(r));
        }
        if (l instanceof Date && r instanceof Date) {
            return ((Date) l).compareTo((Date) r);
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return Boolean.compare(toBool(l), toBool(r));
        }
        if (l instanceof Number || r instanceof Number) {
            try {
                return toNumber(l).compareTo(toNumber(r));
            } catch (NumberFormatException e) {
                return toText(l).compareTo(toText(r));
            }
        }
        return toText(l).compareTo(toText(r));
    }

    static Date toDate(Object value, String pattern) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = toText(value).trim();
        String p = pattern != null ? pattern : (text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        try {
            return new SimpleDateFormat(p).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    private static LocalDate localDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String left(String s, int n) {
        return s.substring(0, Math.min(s.length(), Math.max(0, n)));
    }

    /** Flattens arguments that are lists into their items. */
    public static void flatten(Object value, List<Object> out) {
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                flatten(o, out);
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                flatten(o, out);
            }
        } else {
            out.add(value);
        }
    }
}
