/*
 * Maps formula function codes to shared ExprExecutor instances and converts loosely typed argument
 * values into the Java types the formula functions expect. The map starts empty and is filled on
 * the first getExprExecutor call that finds it empty. Lookup upper-cases the code with
 * Locale.ROOT, which matches how every key is stored. Each executor keeps the function name in its
 * original casing for the expression it generates. The convert2 methods are independent helpers
 * that coerce an Object into a BigDecimal, String, Integer or Date.
 */
package kd.hr.hbp.business.service.formula.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 公式计算表达式执行上下文
 */

public class ExprExecuteHelper {

    /**
     * 表达式函数生成方法类
     */
    private static Map<String, ExprExecutor> EXPR_EXECUTOR_MAP = Maps.newHashMapWithExpectedSize(16);

    /**
     *  获取方法表达式
     */
    public static ExprExecutor getExprExecutor(String funCode) {
        // A null code returns null before the map is touched, so a null lookup never triggers
        // initialization.
        if (funCode == null) {
            return null;
        }
        // The field starts as an empty map, so the first real lookup fills it. Every later lookup
        // reuses the same executor instances.
        if(EXPR_EXECUTOR_MAP.size() == 0){
            initExprExecutorMap();
        }
        // Keys are stored upper-case, so "round", "Round" and "ROUND" all find the same executor.
        // An unknown code yields null.
        ExprExecutor exprExecutor = EXPR_EXECUTOR_MAP.get(funCode.toUpperCase(Locale.ROOT));
        if (exprExecutor != null) {
            return exprExecutor;
        } else {
            return null;
        }
    }

    /**
     * 初始化方法类集合
     */
    private static void initExprExecutorMap(){

        //数值函数
        EXPR_EXECUTOR_MAP = new HashMap<>(16);
        // Each value pairs a function name with a template that has one %s per argument.
        // ExprExecutor.execute(Object...) rewrites the placeholder count to match the actual
        // arguments anyway.
        EXPR_EXECUTOR_MAP.put("ROUND", new ExprExecutor("ROUND", "ROUND(%s, %s)"));
        //用户函数
        EXPR_EXECUTOR_MAP.put("GetCurrUserId".toUpperCase(Locale.ROOT), new ExprExecutor("GetCurrUserId", "GetCurrUserId()"));
        EXPR_EXECUTOR_MAP.put("INT", new ExprExecutor("INT", "INT(%s)"));
        // The key is upper-cased to "REMOVETAILZERO", while the executor keeps the mixed-case name
        // that appears in the generated expression.
        EXPR_EXECUTOR_MAP.put("RemoveTailZero".toUpperCase(Locale.ROOT), new ExprExecutor("RemoveTailZero", "RemoveTailZero(%s)"));

        //字符串操作
        EXPR_EXECUTOR_MAP.put("STRING", new ExprExecutor("STRING", "STRING(%s)"));
        EXPR_EXECUTOR_MAP.put("LEFT", new ExprExecutor("LEFT", "LEFT(%s , %s)"));
        EXPR_EXECUTOR_MAP.put("RIGHT", new ExprExecutor("RIGHT", "RIGHT(%s, %s)"));
        EXPR_EXECUTOR_MAP.put("REPT", new ExprExecutor("REPT", "REPT(%s, %s)"));
        EXPR_EXECUTOR_MAP.put("TRIM", new ExprExecutor("TRIM", "TRIM(%s)"));
        EXPR_EXECUTOR_MAP.put("LOWER", new ExprExecutor("LOWER", "LOWER(%s)"));
        EXPR_EXECUTOR_MAP.put("UPPER", new ExprExecutor("UPPER", "UPPER(%s)"));
        EXPR_EXECUTOR_MAP.put("FIND", new ExprExecutor("FIND", "FIND(%s, %s , %s)"));
        EXPR_EXECUTOR_MAP.put("CONCAT", new ExprExecutor("CONCAT", "CONCAT(%s)"));
        EXPR_EXECUTOR_MAP.put("SUBSTITUTE", new ExprExecutor("SUBSTITUTE", "SUBSTITUTE(%s, %s , %s , %s)"));
        EXPR_EXECUTOR_MAP.put("REPLACE", new ExprExecutor("REPLACE", "REPLACE(%s, %s , %s)"));

        //时间函数
        EXPR_EXECUTOR_MAP.put("NOW", new ExprExecutor("NOW", "NOW()"));
        EXPR_EXECUTOR_MAP.put("TO_DATE", new ExprExecutor("TO_DATE", "TO_DATE(%s, %s , %s)"));
        EXPR_EXECUTOR_MAP.put("DATE", new ExprExecutor("DATE", "DATE(%s)"));
        EXPR_EXECUTOR_MAP.put("QUARTER", new ExprExecutor("QUARTER", "QUARTER(%s)"));
        EXPR_EXECUTOR_MAP.put("DATEDIF", new ExprExecutor("DATEDIF", "DATEDIF(%s , %s , %s)"));


        //其他函数
        EXPR_EXECUTOR_MAP.put("EMPTY_TO_INT", new ExprExecutor("EMPTY_TO_INT", "EMPTY_TO_INT(%s , %s)"));
        EXPR_EXECUTOR_MAP.put("EMPTY_TO_NUMBER", new ExprExecutor("EMPTY_TO_NUMBER", "EMPTY_TO_NUMBER(%s, %s)"));
        EXPR_EXECUTOR_MAP.put("EMPTY_TO_TEXT", new ExprExecutor("EMPTY_TO_TEXT", "EMPTY_TO_TEXT(%s,%s)"));
        EXPR_EXECUTOR_MAP.put("SUBSTRING", new ExprExecutor("SUBSTRING", "SUBSTRING(%s,%s,%s)"));
        // The DATEYMD key maps to the DATE function with three arguments. This lets the
        // year-month-day form be reached under its own key while "DATE" keeps its one-argument
        // template.
        EXPR_EXECUTOR_MAP.put("DATEYMD", new ExprExecutor("DATE", "DATE(%s,%s,%s)"));

        //逻辑判断if
        EXPR_EXECUTOR_MAP.put("IF", new ExprExecutor("IF", "IF(%s,%s,%s)"));

        //聚合函数
        EXPR_EXECUTOR_MAP.put("sum".toUpperCase(Locale.ROOT), new ExprExecutor("sum", "sum(%s)"));
        // Aggregate keys are upper-cased for lookup, but their templates keep the lower-case
        // function names.
        EXPR_EXECUTOR_MAP.put("min".toUpperCase(Locale.ROOT), new ExprExecutor("min", "min(%s)"));
        EXPR_EXECUTOR_MAP.put("max".toUpperCase(Locale.ROOT), new ExprExecutor("max", "max(%s)"));
        EXPR_EXECUTOR_MAP.put("count".toUpperCase(Locale.ROOT), new ExprExecutor("count", "count(%s)"));
        EXPR_EXECUTOR_MAP.put("avg".toUpperCase(Locale.ROOT), new ExprExecutor("avg", "avg(%s)"));

    }

    /**
     * A BigDecimal is returned as is. Integer and Long go through their decimal text, so 42L
     * becomes 42 with scale 0. Anything else is parsed from String.valueOf, so a Double 1.5
     * becomes 1.5. A null value or non-numeric text such as "abc" makes the BigDecimal constructor
     * throw NumberFormatException.
     */
    public static BigDecimal convert2BigDecimal(Object value) {
        BigDecimal bd;
        if (value instanceof BigDecimal) {
            bd = (BigDecimal) value;
        } else if (value instanceof Integer || value instanceof Long) {
            bd = new BigDecimal(String.valueOf(value));
            bd = bd.setScale(0);
        } else {
            bd = new BigDecimal(String.valueOf(value));
        }
        return bd;
    }

    /**
     * Non-strings go through String.valueOf, so null yields the text "null" rather than a null
     * reference.
     */
    public static String convert2String(Object value) {
        String str;
        if (value instanceof String) {
            str = (String) value;
        } else {
            str = String.valueOf(value);
        }
        return str;
    }

    /**
     * Non-Integer values are parsed from their text, so a Long 5 gives 5. A Double 2.0 ("2.0"), a
     * value beyond int range or null throws NumberFormatException.
     */
    public static Integer convert2Integer(Object value) {
        Integer i;
        if (value instanceof Integer) {
            i = (Integer) value;
        } else {
            i = Integer.valueOf(String.valueOf(value));
        }
        return i;
    }

    /**
     * Only actual Date instances pass. Strings and every other type yield null; no parsing is
     * attempted.
     */
    public static Date convert2Date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        return null;
    }

}
