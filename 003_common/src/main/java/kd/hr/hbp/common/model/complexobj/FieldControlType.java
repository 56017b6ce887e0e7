package kd.hr.hbp.common.model.complexobj;

/**
 * @description 模型上的字段类型枚举类
 */
public enum FieldControlType {
    // text
    TEXT("TextField"),
    // muli-language-text
    MUL_LANG_TEXT("MuliLangTextField"),
    // int
    INTEGER("IntegerField"),
    // big int
    BIGINT("BigIntField"),
    // decimal
    DECIMAL("DecimalField"),
    // stepper
    STEPPER("StepperField"),
    // time
    TIME("TimeField"),
    // time range
    TIME_RANGE("TimeRangeField"),
    //date
    DATE("DateField"),
    // date_time
    DATE_TIME("DateTimeField"),
    // date_range
    DATE_RANGE("DateRangeField"),
    // combo
    COMBO("ComboField"),
    // multi combo
    MUL_COMBO("MulComboField"),
    // basedata
    BASE_DATA("BasedataField"),
    // his basedata
    HIS_BASE_DATA("HisModelBasedataField"),
    // checkbox
    CHECKBOX("CheckBoxField"),
    // large_text
    LARGE_TEXT("LargeTextField"),
    // admin division
    ADMIN_DIVISION("AdminDivisionField"),
    // address
    ADDRESS("AddressField"),
    // hr_user
    HR_USER("HRUserField"),
    // system user
    USER("UserField"),
    // ORG
    ORG("OrgField"),
    // AMOUNT
    AMOUNT("AmountField"),
    // other
    OTHER("other")
    ;

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-sensitive lookup on the control type name; anything unknown, including null, returns
     * OTHER, which also matches the literal value "other".
     */
    public static FieldControlType getFieldControlTypeByValue(String value){
        for (FieldControlType fieldControlType : FieldControlType.values()) {
            if(fieldControlType.getValue().equals(value)){
                return fieldControlType;
            }
        }
        return OTHER;
    }

}
