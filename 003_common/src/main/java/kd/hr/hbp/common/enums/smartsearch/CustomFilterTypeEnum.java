/*
 * Maps custom filter kinds to string codes and back; of scans all constants for an exact code
 * match.
 */
package kd.hr.hbp.common.enums.smartsearch;

/**
 * 自定义过滤类型
 */
public enum CustomFilterTypeEnum {
    RULE_CONFIG("1"),
    PARSE_CLASS("2");

    /**
     * 自定义过滤类型值
     */
    private final String value;

    CustomFilterTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据自定义过滤类型获取枚举类
     * @param value 自定义过滤类型
     * @return 枚举类
     */
    public static CustomFilterTypeEnum of(String value) {
        // Comparison is exact and case-sensitive, so "1" gives RULE_CONFIG while null or an
        // unknown code returns null.
        for (CustomFilterTypeEnum fieldType : CustomFilterTypeEnum.values()) {
            if (fieldType.getValue().equals(value)) {
                return fieldType;
            }
        }
        return null;
    }
}
