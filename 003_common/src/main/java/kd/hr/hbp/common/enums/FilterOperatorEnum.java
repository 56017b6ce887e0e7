/*
 * Defines filter operators, each pairing a translatable display label with an operator token and a
 * flag for whether the operator takes an entered value. Lookups go three ways: getEnum maps a
 * token to its constant, the static getName maps a token to its label, and getOperatorMapByName
 * maps a label back to a name/value map that falls back to DEFAULT. Some tokens and labels are
 * shared: EQUAL and DEFAULT both use "==" with the same label, and MUL_EQUAL reuses that label
 * with "~==". Declaration order therefore decides which constant a lookup finds.
 */
package kd.hr.hbp.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Relative-date tokens carry an offset and a unit, such as "-1w" for last week or "-3~0m" for the
 * past three months. Like IS_NULL and IS_NOT_NULL, those constants are flagged as needing no input
 * value.
 */
public enum FilterOperatorEnum {
    /* 小于 */
    LESS_THAN(new MultiLangEnumBridge("小于", "FilterOperatorEnum_1", "hrmp-hbp-common"), "<", true),
    /* 大于 */
    GREATER_THAN(new MultiLangEnumBridge("大于", "FilterOperatorEnum_2", "hrmp-hbp-common"), ">", true),
    /* 小于等于 */
    LESS_OR_EQUAL(new MultiLangEnumBridge("小于等于", "FilterOperatorEnum_3", "hrmp-hbp-common"), "<=", true),
    /* 大于等于 */
    GREATER_OR_EQUAL(new MultiLangEnumBridge("大于等于", "FilterOperatorEnum_4", "hrmp-hbp-common"), ">=", true),
    /* 等于 */
    EQUAL(new MultiLangEnumBridge("等于", "FilterOperatorEnum_5", "hrmp-hbp-common"), "==", true),
    /* 不等于 */
    NOT_EQUAL(new MultiLangEnumBridge("不等于", "FilterOperatorEnum_6", "hrmp-hbp-common"), "!=", true),
    /* 等于 */
    MUL_EQUAL(new MultiLangEnumBridge("等于", "FilterOperatorEnum_5", "hrmp-hbp-common"), "~==", true),
    /* 不等于 */
    MUL_NOT_EQUAL(new MultiLangEnumBridge("不等于", "FilterOperatorEnum_6", "hrmp-hbp-common"), "~!=", true),
    /* 为空 */
    IS_NULL(new MultiLangEnumBridge("为空", "FilterOperatorEnum_7", "hrmp-hbp-common"), "is_null", false),
    /* 不为空 */
    IS_NOT_NULL(new MultiLangEnumBridge("不为空", "FilterOperatorEnum_8", "hrmp-hbp-common"), "is_not_null", false),
    /* 在...中 */
    IN(new MultiLangEnumBridge("在...中", "FilterOperatorEnum_9", "hrmp-hbp-common"), "in", true),
    /* 不在...中 */
    NOT_IN(new MultiLangEnumBridge("不在...中", "FilterOperatorEnum_10", "hrmp-hbp-common"), "not_in", true),
    /* 包含 */
    CONTAINS(new MultiLangEnumBridge("包含", "FilterOperatorEnum_11", "hrmp-hbp-common"), "contains", true),
    /* 不包含 */
    NOT_CONTAINS(new MultiLangEnumBridge("不包含", "FilterOperatorEnum_12", "hrmp-hbp-common"), "not_contains", true),
    /* 以...开始 */
    STARTS_WITH(new MultiLangEnumBridge("以...开始", "FilterOperatorEnum_13", "hrmp-hbp-common"), "startsWith", true),
    /* 以...结束 */
    ENDS_WITH(new MultiLangEnumBridge("以...结束", "FilterOperatorEnum_14", "hrmp-hbp-common"), "endsWith", true),
    /* 今天 */
    TODAY(new MultiLangEnumBridge("今天", "FilterOperatorEnum_15", "hrmp-hbp-common"), "0d", false),
    /* 小于等于今天 */
    LESS_OR_EQUALS_TODAY(new MultiLangEnumBridge("小于等于今天", "FilterOperatorEnum_16", "hrmp-hbp-common"), "<=0d", false),
    /* 大于等于今天 */
    GREATER_OR_EQUALS_TODAY(new MultiLangEnumBridge("大于等于今天", "FilterOperatorEnum_17", "hrmp-hbp-common"), ">=0d", false),
    /* 昨天 */
    YESTERDAY(new MultiLangEnumBridge("昨天", "FilterOperatorEnum_18", "hrmp-hbp-common"), "-1d", false),
    /* 明天 */
    TOMORROW(new MultiLangEnumBridge("明天", "FilterOperatorEnum_19", "hrmp-hbp-common"), "1d", false),
    /* 本周 */
    THIS_WEEK(new MultiLangEnumBridge("本周", "FilterOperatorEnum_20", "hrmp-hbp-common"), "0w", false),
    /* 上周 */
    LAST_WEEK(new MultiLangEnumBridge("上周", "FilterOperatorEnum_21", "hrmp-hbp-common"), "-1w", false),
    /* 下周 */
    NEXT_WEEK(new MultiLangEnumBridge("下周", "FilterOperatorEnum_22", "hrmp-hbp-common"), "1w", false),
    /* 本月 */
    THIS_MONTH(new MultiLangEnumBridge("本月", "FilterOperatorEnum_23", "hrmp-hbp-common"), "0m", false),
    /* 上月 */
    LAST_MONTH(new MultiLangEnumBridge("上月", "FilterOperatorEnum_24", "hrmp-hbp-common"), "-1m", false),
    /* 下月 */
    NEXT_MONTH(new MultiLangEnumBridge("下月", "FilterOperatorEnum_25", "hrmp-hbp-common"), "1m", false),
    /* 过去三个月 */
    LAST3MONTH(new MultiLangEnumBridge("过去三个月", "FilterOperatorEnum_26", "hrmp-hbp-common"), "-3~0m", false),
    /* 未来三个月 */
    NEXT3MONTH(new MultiLangEnumBridge("未来三个月", "FilterOperatorEnum_27", "hrmp-hbp-common"), "0~3m", false),
    /* 本季度 */
    THIS_QUARTER(new MultiLangEnumBridge("本季度", "FilterOperatorEnum_28", "hrmp-hbp-common"), "0q", false),
    /* 上季度 */
    LAST_QUARTER(new MultiLangEnumBridge("上季度", "FilterOperatorEnum_29", "hrmp-hbp-common"), "-1q", false),
    /* 下季度 */
    NEXT_QUARTER(new MultiLangEnumBridge("下季度", "FilterOperatorEnum_30", "hrmp-hbp-common"), "1q", false),
    /* 今年 */
    THIS_YEAR(new MultiLangEnumBridge("今年", "FilterOperatorEnum_31", "hrmp-hbp-common"), "0y", false),
    /* 去年 */
    LAST_YEAR(new MultiLangEnumBridge("去年", "FilterOperatorEnum_32", "hrmp-hbp-common"), "-1y", false),
    /* 明年 */
    NEXT_YEAR(new MultiLangEnumBridge("明年", "FilterOperatorEnum_33", "hrmp-hbp-common"), "1y", false),
    /* 等于/...的下级 */
    IS_OR_IS_SUB(new MultiLangEnumBridge("等于/...的下级", "FilterOperatorEnum_34", "hrmp-hbp-common"), "is_or_isSub", true),
    /* 过去一个月 */
    LAST1MONTH(new MultiLangEnumBridge("过去一个月", "FilterOperatorEnum_35", "hrmp-hbp-common"), "-1~0m", false),
    /* 未来一个月 */
    NEXT1MONTH(new MultiLangEnumBridge("未来一个月", "FilterOperatorEnum_36", "hrmp-hbp-common"), "0~1m", false),
    /* 小于今天 */
    LESS_TODAY(new MultiLangEnumBridge("小于今天", "FilterOperatorEnum_37", "hrmp-hbp-common"), "<0d", false),
    /* 大于今天 */
    GREATER_TODAY(new MultiLangEnumBridge("大于今天", "FilterOperatorEnum_38", "hrmp-hbp-common"), ">0d", false),
    /* 从...到... */
    SCOPE(new MultiLangEnumBridge("从...到...", "FilterOperatorEnum_39", "hrmp-hbp-common"), "scope", true),
    /* 前天 */
    DAY_BEFORE_YES(new MultiLangEnumBridge("前天", "FilterOperatorEnum_40", "hrmp-hbp-common"), "-2d", false),
    /* 最近3天 */
    LAST3DAY(new MultiLangEnumBridge("最近3天", "FilterOperatorEnum_41", "hrmp-hbp-common"), "0~3d", false),
    /* 最近7天 */
    LAST7DAY(new MultiLangEnumBridge("最近7天", "FilterOperatorEnum_42", "hrmp-hbp-common"), "0~7d", false),
    /* 最近15天 */
    LAST15DAY(new MultiLangEnumBridge("最近15天", "FilterOperatorEnum_43", "hrmp-hbp-common"), "0~15d", false),
    /* 最近60天 */
    LAST60DAY(new MultiLangEnumBridge("最近60天", "FilterOperatorEnum_44", "hrmp-hbp-common"), "0~60d", false),
    /* 月初至今 */
    MONTH2TODAY(new MultiLangEnumBridge("月初至今", "FilterOperatorEnum_45", "hrmp-hbp-common"), "month", false),
    /* 年初至今 */
    YEAR2TODAY(new MultiLangEnumBridge("年初至今", "FilterOperatorEnum_46", "hrmp-hbp-common"), "year", false),
    /* 介于 */
    BETWEEN(new MultiLangEnumBridge("介于", "FilterOperatorEnum_47", "hrmp-hbp-common"), "between", true),
    /* 默认 */
    DEFAULT(new MultiLangEnumBridge("等于", "FilterOperatorEnum_5", "hrmp-hbp-common"),"==", true);

    /**
     * Runs once per constant when the class loads, and each field is assigned only here, so the
     * values stay fixed even though the fields are not final.
     */
    FilterOperatorEnum(MultiLangEnumBridge name, String value, boolean needValue) {
        this.name = name;
        this.value = value;
        this.needValue = needValue;
    }

    /**
     * Holds the default text, resource key and resource group, and getName returns its
     * loadKDString result.
     */
    private MultiLangEnumBridge name;
    /**
     * 值
     */
    private String value;
    /**
     * 是否需要输入值
     */
    private boolean needValue;

    /**
     * Loads the label again on every call instead of caching it.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Returns the label of the first constant, in declaration order, whose token equals value
     * exactly, so the match is case-sensitive. Null input or an unknown token gives null. For "=="
     * EQUAL is found before DEFAULT, though both give the same label.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        } else {
            FilterOperatorEnum[] ls = FilterOperatorEnum.values();
            for (FilterOperatorEnum se :ls){
                if (value.equals(se.getValue())){
                    return se.getName();
                }
            }
            return null;
        }
    }

    public String getValue() {
        return value;
    }

    public boolean isNeedValue() {
        return needValue;
    }

    /**
     * Returns the first constant whose token equals operation, so "==" yields EQUAL and never
     * DEFAULT. Every token is non-null, so an unknown or null operation falls through to null.
     */
    public static FilterOperatorEnum getEnum(String operation) {
        for (FilterOperatorEnum operatorEnum : FilterOperatorEnum.values()) {
            if (operatorEnum.getValue().equals(operation)) {
                return operatorEnum;
            }
        }
        return null;
    }

    /**
     * Starts with DEFAULT's label and "==", then scans every constant without breaking, so the
     * last constant in declaration order wins when several share a label. The label shared by
     * EQUAL, MUL_EQUAL and DEFAULT therefore yields DEFAULT's "==" and not MUL_EQUAL's "~==". name
     * is compared with the loaded label text, not the resource key, and a name matching no label
     * keeps the DEFAULT entries.
     */
    public static Map<String, String> getOperatorMapByName(String name) {
        // An expected size of 2 fits the two keys, name and value, which each match overwrites
        // instead of adding new entries.
        Map<String, String> optMap = Maps.newHashMapWithExpectedSize(2);
        optMap.put("name", DEFAULT.getName());
        optMap.put("value", DEFAULT.getValue());
        for (FilterOperatorEnum operatorEnum : FilterOperatorEnum.values()) {
            if (operatorEnum.getName().equals(name)) {
                optMap.put("name", name);
                optMap.put("value", operatorEnum.getValue());
            }
        }
        return optMap;
    }

    /**
     * Builds the same name/value shape as getOperatorMapByName, but for this constant, holding its
     * freshly loaded label and its token.
     */
    public Map<String, String> getOperatorMap() {
        Map<String, String> optMap = Maps.newHashMapWithExpectedSize(2);
        optMap.put("name", getName());
        optMap.put("value", value);
        return optMap;
    }


}
