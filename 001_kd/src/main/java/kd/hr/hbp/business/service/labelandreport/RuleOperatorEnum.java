/*
 * Pairs each rule operator with a localized label and a string code. The label comes from
 * MultiLangEnumBridge and is loaded again on every getName call. The codes are comparison symbols,
 * set and text codes such as "in" or "startsWith", and relative date codes made of an offset, an
 * optional "~" range and a unit letter (d, w, m, q or y). The static lookups go from a code to a
 * label, from a code to a constant, and from a label to a name/value map. Each lookup scans
 * values() in declaration order, so a constant's position decides which match wins. DEFAULT is the
 * fallback and carries the same label and code as EQUAL.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.ext.hr.ruleengine.enums.MultiLangEnumBridge;

/**
 * Label keys are not unique: MUL_EQUAL and MUL_NOT_EQUAL reuse the keys of EQUAL and NOT_EQUAL, so
 * they show the same text and only their codes ("~==", "~!=") tell them apart.
 */
@Deprecated
public enum RuleOperatorEnum {

    /**
     * 小于
     */
    LESS_THAN(new MultiLangEnumBridge("小于", "RuleOperatorEnum_01", "bos-ext-hr"), "<"),

    /**
     * 大于
     */
    GREATER_THAN(new MultiLangEnumBridge("大于", "RuleOperatorEnum_02", "bos-ext-hr"), ">"),

    /**
     * 小于等于
     */
    LESS_OR_EQUAL(new MultiLangEnumBridge("小于等于", "RuleOperatorEnum_03", "bos-ext-hr"), "<="),

    /**
     * 大于等于
     */
    GREATER_OR_EQUAL(new MultiLangEnumBridge("大于等于", "RuleOperatorEnum_04", "bos-ext-hr"), ">="),

    /**
     * 等于
     */
    EQUAL(new MultiLangEnumBridge("等于", "RuleOperatorEnum_05", "bos-ext-hr"), "=="),

    /**
     * 不等于
     */
    NOT_EQUAL(new MultiLangEnumBridge("不等于", "RuleOperatorEnum_06", "bos-ext-hr"), "!="),


    /**
     * 多选等于
     */
    MUL_EQUAL(new MultiLangEnumBridge("等于", "RuleOperatorEnum_05", "bos-ext-hr"), "~=="),
    /**
     * 多选不等于
     */
    MUL_NOT_EQUAL(new MultiLangEnumBridge("不等于", "RuleOperatorEnum_06", "bos-ext-hr"), "~!="),

    /**
     * 为空
     */
    IS_NULL(new MultiLangEnumBridge("为空", "RuleOperatorEnum_07", "bos-ext-hr"), "is_null"),

    /**
     * 不为空
     */
    IS_NOT_NULL(new MultiLangEnumBridge("不为空", "RuleOperatorEnum_08", "bos-ext-hr"), "is_not_null"),

    /**
     * 在...中
     */
    IN(new MultiLangEnumBridge("在...中", "RuleOperatorEnum_09", "bos-ext-hr"), "in"),


    /**
     * 不在...中
     */
    NOT_IN(new MultiLangEnumBridge("不在...中", "RuleOperatorEnum_10", "bos-ext-hr"), "not_in"),

    /**
     * 包含
     */
    CONTAINS(new MultiLangEnumBridge("包含", "RuleOperatorEnum_11", "bos-ext-hr"), "contains"),

    /**
     * 不包含
     */
    NOT_CONTAINS(new MultiLangEnumBridge("不包含", "RuleOperatorEnum_12", "bos-ext-hr"), "not_contains"),

    /**
     * 以...开始
     */
    STARTS_WITH(new MultiLangEnumBridge("以...开始", "RuleOperatorEnum_13", "bos-ext-hr"), "startsWith"),

    /**
     * 以...结束
     */
    ENDS_WITH(new MultiLangEnumBridge("以...结束", "RuleOperatorEnum_14", "bos-ext-hr"), "endsWith"),


    // 日期
    /**
     * 今天
     */
    TODAY(new MultiLangEnumBridge("今天", "RuleOperatorEnum_15", "bos-ext-hr"), "0d"),

    /**
     * 小于等于今天
     */
    LESS_OR_EQUALS_TODAY(new MultiLangEnumBridge("小于等于今天", "RuleOperatorEnum_16", "bos-ext-hr"), "<=0d"),

    /**
     * 大于等于今天
     */
    GREATER_OR_EQUALS_TODAY(new MultiLangEnumBridge("大于等于今天", "RuleOperatorEnum_17", "bos-ext-hr"), ">=0d"),

    /**
     * 昨天
     */
    YESTERDAY(new MultiLangEnumBridge("昨天", "RuleOperatorEnum_18", "bos-ext-hr"), "-1d"),

    /**
     * 明天
     */
    TOMORROW(new MultiLangEnumBridge("明天", "RuleOperatorEnum_19", "bos-ext-hr"), "1d"),

    /**
     * 本周
     */
    THIS_WEEK(new MultiLangEnumBridge("本周", "RuleOperatorEnum_20", "bos-ext-hr"), "0w"),

    /**
     * 上周
     */
    LAST_WEEK(new MultiLangEnumBridge("上周", "RuleOperatorEnum_21", "bos-ext-hr"), "-1w"),

    /**
     * 下周
     */
    NEXT_WEEK(new MultiLangEnumBridge("下周", "RuleOperatorEnum_22", "bos-ext-hr"), "1w"),

    /**
     * 本月
     */
    THIS_MONTH(new MultiLangEnumBridge("本月", "RuleOperatorEnum_23", "bos-ext-hr"), "0m"),

    /**
     * 上月
     */
    LAST_MONTH(new MultiLangEnumBridge("上月", "RuleOperatorEnum_24", "bos-ext-hr"), "-1m"),

    /**
     * 下月
     */
    NEXT_MONTH(new MultiLangEnumBridge("下月", "RuleOperatorEnum_25", "bos-ext-hr"), "1m"),

    /**
     * 过去三个月
     */
    LAST3MONTH(new MultiLangEnumBridge("过去三个月", "RuleOperatorEnum_26", "bos-ext-hr"), "-3~0m"),

    /**
     * 未来三个月
     */
    NEXT3MONTH(new MultiLangEnumBridge("未来三个月", "RuleOperatorEnum_27", "bos-ext-hr"), "0~3m"),

    /**
     * 本季度
     */
    THIS_QUARTER(new MultiLangEnumBridge("本季度", "RuleOperatorEnum_28", "bos-ext-hr"), "0q"),

    /**
     * 上季度
     */
    LAST_QUARTER(new MultiLangEnumBridge("上季度", "RuleOperatorEnum_29", "bos-ext-hr"), "-1q"),

    /**
     * 下季度
     */
    NEXT_QUARTER(new MultiLangEnumBridge("下季度", "RuleOperatorEnum_30", "bos-ext-hr"), "1q"),

    /**
     * 今年
     */
    THIS_YEAR(new MultiLangEnumBridge("今年", "RuleOperatorEnum_31", "bos-ext-hr"), "0y"),

    /**
     * 去年
     */
    LAST_YEAR(new MultiLangEnumBridge("去年", "RuleOperatorEnum_32", "bos-ext-hr"), "-1y"),

    /**
     * 明年
     */
    NEXT_YEAR(new MultiLangEnumBridge("明年", "RuleOperatorEnum_33", "bos-ext-hr"), "1y"),


    /**
     * 等于/...的下级
     */
    IS_OR_IS_SUB(new MultiLangEnumBridge("等于/...的下级", "RuleOperatorEnum_34", "bos-ext-hr"), "is_or_isSub"),

    /**
     * 过去一个月
     */
    LAST1MONTH(new MultiLangEnumBridge("过去一个月", "RuleOperatorEnum_35", "bos-ext-hr"), "-1~0m"),

    /**
     * 未来一个月
     */
    NEXT1MONTH(new MultiLangEnumBridge("未来一个月", "RuleOperatorEnum_36", "bos-ext-hr"), "0~1m"),

    /**
     * 小于今天
     */
    LESS_TODAY(new MultiLangEnumBridge("小于今天", "RuleOperatorEnum_37", "bos-ext-hr"), "<0d"),

    /**
     * 大于今天
     */
    GREATER_TODAY(new MultiLangEnumBridge("大于今天", "RuleOperatorEnum_38", "bos-ext-hr"), ">0d"),

    /**
     * 最近3天
     */
    LAST3DAY(new MultiLangEnumBridge("最近3天", "RuleOperatorEnum_39", "bos-ext-hr"), "-3~0d"),

    /**
     * 最近7天
     */
    LAST7DAY(new MultiLangEnumBridge("最近7天", "RuleOperatorEnum_40", "bos-ext-hr"), "-7~0d"),

    /**
     * 最近15天
     */
    LAST15DAY(new MultiLangEnumBridge("最近15天", "RuleOperatorEnum_41", "bos-ext-hr"), "-15~0d"),

    /**
     * 最近60天
     */
    LAST60DAY(new MultiLangEnumBridge("最近60天", "RuleOperatorEnum_42", "bos-ext-hr"), "-60~0d"),

    /**
     * 月初至今
     */
    THIS_MONTH_TO_DAY(new MultiLangEnumBridge("月初至今", "RuleOperatorEnum_43", "bos-ext-hr"), "~0m"),

    /**
     * 年初至今
     */
    THIS_YEAR_TO_DAY(new MultiLangEnumBridge("年初至今", "RuleOperatorEnum_44", "bos-ext-hr"), "~0y"),

    /**
     * 默认处理
     */
    DEFAULT(new MultiLangEnumBridge("等于", "RuleOperatorEnum_05", "bos-ext-hr"), "==");

    /**
     * Holds the fallback Chinese text, the resource key and the resource project; the displayed
     * text is resolved from it on each call and is not cached in this enum.
     */
    private final MultiLangEnumBridge name;
    /**
     * Operator code matched by getName(String) and getEnum; every constant's code is a non-null
     * literal, and all codes are distinct except that DEFAULT shares "==" with EQUAL.
     */
    private final String value;

    RuleOperatorEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Resolves the label in the current language on each call, so any map built from it depends on
     * the caller's locale.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Returns the label of the first constant whose code equals value exactly, with case counting;
     * for example "==" yields EQUAL's label, and an unknown code yields null.
     */
    public static String getName(String value) {
        // Needed because value is the receiver of equals in the loop below.
        if (value == null) {
            return null;
        }
        for (RuleOperatorEnum operatorEnum : RuleOperatorEnum.values()) {
            if (value.equals(operatorEnum.getValue())) {
                return operatorEnum.getName();
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike getName(String), an unknown or null code falls back to DEFAULT rather than null. A
     * null code is safe here because the constant's non-null code is the receiver of equals.
     */
    public static RuleOperatorEnum getEnum(String operation) {
        for (RuleOperatorEnum operatorEnum : RuleOperatorEnum.values()) {
            // EQUAL is declared before DEFAULT, so getEnum("==") returns EQUAL; DEFAULT is only
            // reached through the fallback below.
            if (operatorEnum.getValue().equals(operation)) {
                return operatorEnum;
            }
        }
        return DEFAULT;
    }

    /**
     * Expects a label in the caller's current language, since each constant's label is loaded at
     * comparison time; always returns a map with exactly the keys "name" and "value".
     */
    public static Map<String, String> getOperatorMapByName(String name) {
        Map<String, String> optMap = Maps.newHashMapWithExpectedSize(2);
        // Pre-filled with DEFAULT's label and "==" so that an unmatched or null name still gives a
        // complete pair rather than an empty map.
        optMap.put("name", DEFAULT.getName());
        optMap.put("value", DEFAULT.getValue());
        // The first constant with a matching label wins: "等于" gives EQUAL's "==" and "不等于"
        // NOT_EQUAL's "!=", not the multi-value forms declared after them.
        for (RuleOperatorEnum operatorEnum : RuleOperatorEnum.values()) {
            if (operatorEnum.getName().equals(name)) {
                // Stores the caller's string, which at this point equals the loaded label.
                optMap.put("name", name);
                optMap.put("value", operatorEnum.getValue());
                // Without this break, later constants with the same label would overwrite the
                // value, so "等于" would end with DEFAULT's "==" and "不等于" with MUL_NOT_EQUAL's
                // "~!=".
                break;
            }
        }
        return optMap;
    }

    /**
     * Returns the same two-key shape as getOperatorMapByName, filled from this constant, with its
     * label in the current language.
     */
    public Map<String, String> getOperatorMap() {
        Map<String, String> optMap = Maps.newHashMapWithExpectedSize(2);
        optMap.put("name", this.getName());
        optMap.put("value", this.value);
        return optMap;
    }
}
