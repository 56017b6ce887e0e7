/*
 * Builds log-friendly strings for collections, for maps of QFilter and for single QFilter trees,
 * capping how many elements or parameters are printed at maxPrintSize. qFilterToString renders a
 * filter's property, comparison and value, then walks its nested filters through resloveNests,
 * which adds parentheses so mixed AND/OR chains show their grouping. Filter values pass through
 * parametertoString, which collects them with getWithoutDuplicateInValues, wraps them in a
 * QParameter and formats each one as an SQL literal. When collectionToStr or qFilterToString
 * throws, the error is logged and the input's own toString is returned instead.
 */
package kd.hr.hbp.common.util;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.DateUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 拼装日志，记录大量数据时会比较占用性能尽量上生产时只在err级别使用
 */
public class LoggerStrUtil {

    /**
     * Errors and timing messages are written under the QFilterUtil logger name, not under this
     * class's name.
     */
    private static final Log LOGGER = LogFactory.getLog(QFilterUtil.class);

    /**
     * 最大打印数量
     */
    private static int maxPrintSize = 50;

    /**
     * Returns "[]" for null or empty input and the collection's own toString when it has at most
     * maxPrintSize (50) elements; larger collections get a size header and only their first 50
     * elements.
     */
    public static <V> String collectionToStr(Collection<V> coll) {
        if (CollectionUtils.isEmpty(coll)) {
            return "[]";
        }
        try {
            if (coll.size() <= maxPrintSize) {
                return coll.toString();
            }
            StringBuilder sb = new StringBuilder();
            // Example with 120 elements: "[(size:120),e1, e2, ..., e50, ...]", where each printed
            // element is followed by ", ".
            sb.append("[(size:").append(coll.size()).append("),");
            Iterator<V> iter = coll.iterator();
            int idx = 0;
            while (iter.hasNext() && idx < maxPrintSize) {
                idx += 1;
                V value = iter.next();
                sb.append(value.toString()).append(", ");
            }
            sb.append("...]");
            return sb.toString();
        } catch (Exception ex) {
            LOGGER.error("collectionToStr error.", ex);
            return coll.toString();
        }
    }

    /**
     * Formats like a map's own toString, "{k1=f1, k2=f2}", but renders each QFilter value with
     * qFilterToString so long IN lists are truncated; an empty map gives "{}".
     */
    public static <K> String mapToString(Map<K, QFilter> qfilterMap) {
        Iterator<Map.Entry<K, QFilter>> i = qfilterMap.entrySet().iterator();
        if (!i.hasNext()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<K, QFilter> e = i.next();
            K key = e.getKey();
            QFilter value = e.getValue();
            // A key or value that is the map itself prints as "(this Map)" instead of being
            // formatted.
            sb.append(key == qfilterMap ? "(this Map)" : key);
            sb.append('=');
            sb.append(value == qfilterMap ? "(this Map)" : qFilterToString(value));

            if (!i.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }

    /**
     * 与QFilter.toString类似，但做了空值检查，参数过多时截断输出
     */
    public static String qFilterToString(QFilter qFilter) {
        if (qFilter == null) {
            return "null";
        }
        try {
            Function<Object, String> param2StringFnc = LoggerStrUtil::parametertoString;
            StringBuilder s = new StringBuilder(128);
            // A join-SQL filter prints only its property text; other filters print "property cp"
            // followed by the value.
            if (qFilter.isJoinSQLFilter()) {
                s.append(qFilter.getProperty());
            } else {
                s.append(qFilter.getProperty()).append(' ').append(qFilter.getCP());
                // Expression values are appended straight after the comparison, with no space and
                // without parameter formatting.
                if (qFilter.isExpressValue()) {
                    s.append(qFilter.getOriginValue());
                } else {
                    String lcp = qFilter.getCP();
                    // IN and NOT IN lists are wrapped in parentheses, e.g. "id in (1,2,3)"; every
                    // other operator gets one formatted value after a space.
                    if (!lcp.equalsIgnoreCase("in") && !lcp.equalsIgnoreCase("not in")) {
                        s.append(' ').append(param2StringFnc.apply(qFilter.getOriginValue()));
                    } else {
                        s.append(" (").append(param2StringFnc.apply(qFilter.getOriginValue()))
                            .append(')');
                    }
                }
            }
            // Nested filters reuse the same parameter formatter, so their value lists are
            // truncated the same way as the root's.
            if (!qFilter.getNests(false).isEmpty()) {
                resloveNests(qFilter, s, nest -> {
                    s.append(' ').append(nest.getOp()).append(' ')
                        .append(nest.getFilter().__toStringWithParamEncode(param2StringFnc));
                    return null;
                });
            }
            return s.toString();
        } catch (Exception ex) {
            LOGGER.error("QFilter toString error.", ex);
            return qFilter.toString();
        }
    }

    /**
     * Appends each nest through nestFun and inserts parentheses at the front of s to show
     * grouping: if any nest is OR the whole result is wrapped, and when ORs and ANDs mix, every
     * switch from an OR nest to an AND nest wraps everything written so far. Example: root a with
     * nests OR b then AND c gives "((a OR b) AND c)", the operator words coming from getOp.
     */
    private static void resloveNests(QFilter qFilter, StringBuilder s,
        Function<QFilter.QFilterNest, Void> nestFun) {
        boolean withOr = false, allOr = true;
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        for (final QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            }
        }
        if (withOr) {
            s.insert(0, '(');
        }
        // All-OR chains need no inner grouping, so they are appended in order inside the single
        // outer pair.
        if (allOr) {
            for (final QFilter.QFilterNest nest : nests) {
                nestFun.apply(nest);
            }
        } else {
            // preIsAnd starts true so a leading AND nest never triggers a wrap.
            boolean preIsAnd = true;
            for (final QFilter.QFilterNest nest : nests) {
                boolean and = nest.isAnd();
                if (!preIsAnd && and) {
                    s.insert(0, '(');
                    s.append(')');
                }
                nestFun.apply(nest);
                preIsAnd = and;
            }
        }
        if (withOr) {
            s.append(')');
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own formatter for date
     * parameters.
     */
    private static final ThreadLocal<SimpleDateFormat> thSDF =
        ThreadLocals.create(() -> DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * 将参数转换为SQL的值比较方式，null参数生成''，空值返回空串
     */
    private static String parametertoString(Object value) {
        // Returns "" when the value is null or yields no parameters; otherwise a comma-joined list
        // of SQL-style literals, at most maxPrintSize of them.
        QParameter p = getInQParameter(value);
        if (p == null) {
            return "";
        }
        Object[] params = p.getParameters();
        StringBuilder s = new StringBuilder(params.length * 10);
        // More than 10 parameters get a "[size:N]" header, which the comma logic then separates
        // from the first value; e.g. 60 values print "[size:60],v1,...,v50...".
        if (params.length > 10) {
            s.append("[size:").append(params.length).append("]");
        }
        int printSize = Math.min(maxPrintSize, params.length);
        for (int idx = 0; idx < printSize; idx++) {
            Object param = params[idx];
            if (s.length() > 0) {
                s.append(',');
            }
            // Null parameters print as an empty SQL string ''.
            if (param == null) {
                s.append("''");
            } else {
                Class<?> cls = param.getClass();
                // Numbers and booleans are printed bare; dates are quoted and use the thread's
                // yyyy-MM-dd HH:mm:ss formatter.
                if (QFilterUtil.isNumber(cls) || cls == Boolean.class) {
                    s.append(param);
                } else if (Date.class.isAssignableFrom(cls)) {
                    s.append('\'').append(thSDF.get().format((Date)param)).append('\'');
                } else if (cls.isArray()) {
                    // Array elements are formatted recursively and joined with commas in place, so
                    // an array adds no brackets.
                    int n = Array.getLength(param);
                    for (int i = 0; i < n; i++) {
                        if (i > 0) {
                            s.append(',');
                        }
                        s.append(parametertoString(Array.get(param, i)));
                    }
                } else if (value instanceof MultiBaseDataFilterValue) {
                    MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue)value;
                    s.append("{\"baseDataName\":\"").append(multi.getBaseDataName())
                        .append("\",\"joinProperty\":\"").append(multi.getJoinProperty())
                        .append("\",\"value\":\"").append(multi.getValue()).append("\"}");
                } else {
                    // Any other type is quoted after its single quotes are doubled, e.g. it's
                    // becomes 'it''s'.
                    s.append('\'').append(toSqlValueString(param)).append('\'');
                }
            }
        }
        if (params.length > maxPrintSize) {
            s.append("...");
        }
        return s.toString();
    }

    private static String toSqlValueString(Object value) {
        // 单引号转义为两个单引号
        String v = String.valueOf(value);
        return v.replaceAll("'", "''");
    }

    /**
     * Wraps the collected values in a QParameter whose SQL holds one ? placeholder per value; zero
     * values give null, which the caller prints as an empty string.
     */
    private static QParameter getInQParameter(Object value) {
        if (value == null) {
            return null;
        }
        Object[] params = getWithoutDuplicateInValues(value);
        int c = params.length;
        if (c > 0) {
            String sql = multiParamsSQL(c);
            return new QParameter(sql, params);
        }
        return null;
    }

    /**
     * Flattens the filter value into an array: arrays, non-set collections and other iterables go
     * through a HashSet, so duplicates are dropped and the original order is not kept; a
     * MultiBaseDataFilterValue contributes its inner value or its collection's elements, and any
     * other object becomes a one-element array.
     */
    private static Object[] getWithoutDuplicateInValues(Object values) {
        if (values == null) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        Object[] params = null;
        if (values.getClass().isArray()) {
            int c = Array.getLength(values);
            Set<Object> set = new HashSet<Object>(c);
            for (int i = 0; i < c; i++) {
                set.add(Array.get(values, i));
            }
            c = set.size();
            // 超出预设就throw
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        } else if (values instanceof Set) {
            params = ((Set<?>)values).toArray(new Object[((Set<?>)values).size()]);
        } else if (values instanceof Collection) {
            Set<Object> set = new HashSet<Object>((Collection<?>)values);
            int c = set.size();
            // 超出预设就throw
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        } else if (values instanceof Iterable) {
            Set<Object> set = new HashSet<Object>(16);
            for (Object item : (Iterable<?>)values) {
                set.add(item);
            }
            int c = set.size();
            // 超出预设就throw
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        } else if (values instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue)values).getValue();
            if (originValue instanceof Collection) {
                params = ((Collection<?>)originValue).toArray();
            } else {
                params = new Object[] {originValue};
            }
        } else {
            params = new Object[] {values};
        }
        // The elapsed time is logged only when the ORM record-logging switch is on.
        if (true == ORMConfig.LOG_RECORD.getBoolean()) {
            LOGGER.info(
                "getWithoutDuplicateInValues cost : [" + (System.currentTimeMillis() - startTime)
                    + "]ms");
        }
        return params;
    }

    /**
     * Builds c placeholders separated by commas, e.g. c=3 gives "?,?,?" and c=0 gives an empty
     * string.
     */
    private static String multiParamsSQL(int c) {
        StringBuilder s = new StringBuilder(c * 2);
        for (int i = 0; i < c; i++) {
            if (i > 0) {
                s.append(',');
            }
            s.append('?');
        }
        return s.toString();
    }

}
