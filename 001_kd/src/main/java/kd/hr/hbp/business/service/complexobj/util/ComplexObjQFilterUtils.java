/*
 * Static checks and rewrites applied to QFilter conditions. One method strips a "!" date-split
 * suffix from the property when the suffix is accepted and reports rejection otherwise; the others
 * detect empty values, OR-joined nests and a field-equals marker value. Each returns a boolean,
 * and only the first changes the filter.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;

public class ComplexObjQFilterUtils {

    /**
     * Split keys after which a "!"-suffixed property may be reduced to its plain field name.
     */
    private static final Set<String> DATE_SPLIT_CAN_ADD_SET = Sets.newHashSet(
            SplitDateTypeEnum.SN_YEAR.getKey(),
            SplitDateTypeEnum.FN_YEAR.getKey(),
            SplitDateTypeEnum.SN_YEAR_QUARTER.getKey(),
            SplitDateTypeEnum.FN_YEAR_QUARTER.getKey(),
            SplitDateTypeEnum.SN_YEAR_MONTH.getKey(),
            SplitDateTypeEnum.FN_YEAR_MONTH.getKey(),
            SplitDateTypeEnum.FN_YEAR_MONTH_DAY.getKey());


    /**
     * 转换QFilter属性，比如: 入司日期!YEAR，生效日期!FN_YEAR，生效日期!SN_YEAR。转为入司日期，生效日期
     * 过滤掉复合日期
     */
    public static boolean dataSpiltQFilterCheckAndChangeProperty(QFilter qFilter) {
        String property = qFilter.getProperty();
        // Only the part right after the first "!" is checked: if it is in the set, the property
        // becomes the part before it and false is returned; otherwise true is returned and the
        // filter is left unchanged.
        if (property.contains("!")) {
            String[] splitProperty = property.split("!");
            if (!DATE_SPLIT_CAN_ADD_SET.contains(splitProperty[1])) {
                return true;
            }
            qFilter.__setProperty(splitProperty[0]);
        }
        return false;
    }


    /**
     * 判断值是否是空字符，暂不考虑NEST 是qfilter的场景
     */
    public static boolean isNullQFilterCheck(QFilter qFilter) {
        Object value = qFilter.getValue();
        // The filter's own value is checked first, then each nest from getNests(true); one empty
        // value is enough to return true.
        if (value instanceof QEmptyValue) {
            return true;
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (nestFilter.getValue() instanceof QEmptyValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否有OR的嵌套
     */
    public static boolean isOrNestQFilterCheck(QFilter qFilter) {
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            // The operator is compared ignoring case, so "or" also counts.
            String op = nest.getOp();
            if ("OR".equalsIgnoreCase(op)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 字段等于字段的QFilter，即字共用类型时自己等于自已,判断规则前缀是否固定
     */
    public static boolean fieldEqualsQFilterCheck(QFilter qFilter) {
        Object value = qFilter.getValue();
        // Only String values can carry the tag, and only as a prefix.
        if (value instanceof String) {
            String strValue = String.valueOf(value);
            return strValue.startsWith("KEY_FILTER_FIELD_EQUALS_TAG_");
        }
        return false;
    }

}
