/*
 * Maps filter field types to lowercase type strings and back; of resolves a string by scanning
 * every constant in declaration order.
 */
package kd.hr.hbp.common.enums.smartsearch;

/**
 * 过滤字段类型
 */
public enum FilterFieldTypeEnum {
    STRING("string"),
    BASE_DATA("basedata"),
    DATETIME("datetime"),
    ENUM("enum"),
    BOOLEAN("boolean"),
    NUMBER("number"),
    MONEY("money"),
    LOCALESTRING("localestring"),
    LABEL("label");

    /**
     * 实体字段类型
     */
    private final String value;

    FilterFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据实体字段类型获取枚举类
     * @param value 实体字段类型
     * @return 枚举类
     */
    public static FilterFieldTypeEnum of(String value) {
        // Matching is exact and case-sensitive, so "basedata" gives BASE_DATA but "BaseData", null
        // or an unlisted type yields null.
        for (FilterFieldTypeEnum fieldType : FilterFieldTypeEnum.values()) {
            if (fieldType.getValue().equals(value)) {
                return fieldType;
            }
        }
        return null;
    }
}
