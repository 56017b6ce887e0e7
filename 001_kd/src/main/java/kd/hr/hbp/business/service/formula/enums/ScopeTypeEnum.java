/*
 * Two scope types for the value stored in the rgfscopetype column.
 */
package kd.hr.hbp.business.service.formula.enums;

public enum ScopeTypeEnum {
    /**
     * 1表示：自定义
     */
    CUSTOMIZE("1"),
    /**
     * 0表示：通用
     */
    GENERAL("0");
    private final String value;
    public static final String DB_FIELD_NAME = "rgfscopetype";

    ScopeTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isCustom(String scopeType) {
        // Calling equals on the constant means a null argument gives false, as does "0" or any
        // text other than "1".
        return CUSTOMIZE.value.equals(scopeType);
    }

    public String getValue() {
        return value;
    }
}
