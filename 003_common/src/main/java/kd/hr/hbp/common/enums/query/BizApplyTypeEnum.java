/*
 * Maps each business apply type to a fixed string code returned by getValue.
 */
package kd.hr.hbp.common.enums.query;

public enum BizApplyTypeEnum {
    Query("1")
    ,AI("2");

    BizApplyTypeEnum(String value){
        this.value = value;
    }
    private String value;

    public String getValue() {
        return value;
    }
}
