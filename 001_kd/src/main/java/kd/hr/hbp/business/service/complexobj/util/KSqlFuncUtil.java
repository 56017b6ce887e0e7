/*
 * Wraps a column expression in a KSQL date function chosen by a SplitDateTypeEnum value, for
 * grouping by month, quarter, day, year or combined year periods. Each template holds the
 * placeholder word expression. substitutionFunc looks the template up in a static map filled once
 * in the static initializer and puts the caller's expression in place of the placeholder.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 日期分组类型函数
 *
 */
public class KSqlFuncUtil {

    /**
     * Placeholder contained in each template. Every occurrence is replaced, which matters for the
     * year-quarter template, where it appears twice.
     */
    private static final String EXPRESSION = "expression";

    // MONTH
    private static final String FUNC_MONTH = " MONTH ( expression ) ";
    // QUARTER
    private static final String FUNC_QUARTER = " QUARTER ( expression ) ";
    // DAY
    private static final String FUNC_DAYOFMONTH = " DAYOFMONTH ( expression ) ";
    // YEAR
    private static final String FUNC_YEAR = " YEAR ( expression ) ";
    // YEAR_QUARTER
    private static final String FUNC_YEAR_QUARTER = " CONCAT (YEAR(expression), CONCAT ('-', QUARTER(expression))) ";
    // YEAR_MONTH
    private static final String FUNC_YEAR_MONTH = " SUBSTRING (TO_CHAR(expression) , 0 , 8) ";
    // YEAR_MONTH_DAY
    private static final String FUNC_YEAR_MONTH_DAY = " SUBSTRING (TO_CHAR(expression) , 0 , 11) ";


    /**
     * The SN_ and FN_ variants of a period map to the same template; the map is written only in
     * the static block below.
     */
    private static final Map<SplitDateTypeEnum, String> splitDateFuncMap = new HashMap<>(16);


    static {
        splitDateFuncMap.put(SplitDateTypeEnum.SN_MONTH, FUNC_MONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_MONTH, FUNC_MONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.SN_QUARTER, FUNC_QUARTER);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_QUARTER, FUNC_QUARTER);
        splitDateFuncMap.put(SplitDateTypeEnum.SN_DAY, FUNC_DAYOFMONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_DAY, FUNC_DAYOFMONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR, FUNC_YEAR);
        splitDateFuncMap.put(SplitDateTypeEnum.SN_YEAR, FUNC_YEAR);
        splitDateFuncMap.put(SplitDateTypeEnum.SN_YEAR_QUARTER, FUNC_YEAR_QUARTER);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR_QUARTER, FUNC_YEAR_QUARTER);
        splitDateFuncMap.put(SplitDateTypeEnum.SN_YEAR_MONTH, FUNC_YEAR_MONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR_MONTH, FUNC_YEAR_MONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR_MONTH_DAY, FUNC_YEAR_MONTH_DAY);
    }

    /**
     * 替换函数
     *
     * @param expression        原始表达式
     * @param splitDateTypeEnum 日期分割类型
     * @return String           对应函数表达式
     */
    public static String substitutionFunc(String expression, SplitDateTypeEnum splitDateTypeEnum) {
        // A null type, or one with no template in the map, returns the expression unchanged.
        // Otherwise each placeholder is replaced, so FN_MONTH with t.fdate gives " MONTH ( t.fdate
        // ) ", padded with spaces so it can be joined into surrounding SQL text.
        if (splitDateTypeEnum == null) {
            return expression;
        }
        String func = splitDateFuncMap.get(splitDateTypeEnum);
        if (HRStringUtils.isEmpty(func)) {
            return expression;
        }
        return func.replace(EXPRESSION, expression);
    }
}
