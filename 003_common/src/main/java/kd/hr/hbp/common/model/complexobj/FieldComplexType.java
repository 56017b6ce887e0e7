/*
 * Composite kinds of page metadata fields (base data, admin org, history base data, normal,
 * other), each with a lowercase string value and a lookup from value to constant.
 */
package kd.hr.hbp.common.model.complexobj;

/**
 * hr的页面元字段复合类型分类
 */
public enum FieldComplexType {
    BASE_DATA("basedata"),
    ADMIN_ORG("adminorg"),
    HIS_BASE_DATA("hisbasedata"),
    NORMAL("normal"),
    OTHER("other");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive String.equals match. For "BaseData" or null no constant matches, so
     * OTHER is returned; the method never returns null.
     */
    public static FieldComplexType getEnum(String fieldValueType) {
        for (FieldComplexType paramEnum : values()) {
            if (paramEnum.getValue().equals(fieldValueType)) {
                return paramEnum;
            }
        }
        return OTHER;
    }
}
