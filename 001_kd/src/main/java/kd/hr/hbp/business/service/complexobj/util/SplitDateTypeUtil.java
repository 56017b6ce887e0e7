/*
 * Holds two fixed sets of split-date types, filled once in a static block. The keys whose values
 * are integers are read by getDataType. The enum constants that couldResolve accepts are what both
 * filter transform functions check before rewriting a filter.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;

/**
 * 返回字段合计拆分类型枚举
 */
@ExcludeFromJacocoGeneratedReport
public class SplitDateTypeUtil {

    /**
     * These are the only two results getDataType can return.
     */
    public static final String TYPE_INT = "int";
    public static final String TYPE_STRING = "string";

    /**
     * Keys of the eight single-part types: year, quarter, month and day, each in an SN and an FN
     * form.
     */
    private static final Set<String> intSplitDateVal = new HashSet<>(10);

    /**
     * Seven year-based types, single and combined; a type missing from this set, or null, makes
     * couldResolve return false.
     */
    private static final Set<SplitDateTypeEnum> couldResolveType = new HashSet<>(16);

    static{
        //返回int类型字段的
        intSplitDateVal.add(SplitDateTypeEnum.SN_YEAR.getKey());
        intSplitDateVal.add(SplitDateTypeEnum.FN_YEAR.getKey());
        intSplitDateVal.add(SplitDateTypeEnum.SN_QUARTER.getKey());
        intSplitDateVal.add(SplitDateTypeEnum.FN_QUARTER.getKey());
        intSplitDateVal.add(SplitDateTypeEnum.SN_MONTH.getKey());
        intSplitDateVal.add(SplitDateTypeEnum.FN_MONTH.getKey());
        intSplitDateVal.add(SplitDateTypeEnum.SN_DAY.getKey());
        intSplitDateVal.add(SplitDateTypeEnum.FN_DAY.getKey());

        couldResolveType.add(SplitDateTypeEnum.FN_YEAR);
        couldResolveType.add(SplitDateTypeEnum.SN_YEAR);
        couldResolveType.add(SplitDateTypeEnum.FN_YEAR_QUARTER);
        couldResolveType.add(SplitDateTypeEnum.SN_YEAR_QUARTER);
        couldResolveType.add(SplitDateTypeEnum.FN_YEAR_MONTH);
        couldResolveType.add(SplitDateTypeEnum.SN_YEAR_MONTH);
        couldResolveType.add(SplitDateTypeEnum.FN_YEAR_MONTH_DAY);
    }

    //是否为可解析转换的拆分日期类型
    public static boolean couldResolve(SplitDateTypeEnum splitDateType){
        return couldResolveType.contains(splitDateType);
    }

    public static String getDataType(String splitDateTypeKey){
        // The key is lowercased with Locale.ROOT before lookup, so it matches only an enum key
        // stored in lowercase. A key not in the set, such as a year-month key, gives "string", and
        // a null key throws NullPointerException.
        splitDateTypeKey = splitDateTypeKey.toLowerCase(Locale.ROOT);
        if(intSplitDateVal.contains(splitDateTypeKey)){
            return TYPE_INT;
        }else{
            return TYPE_STRING;
        }

    }

}
