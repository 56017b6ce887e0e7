// Stand-in of the host platform class kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum, written from this project's callers.
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    STRING("string"), NUMBER("number"), BOOLEAN("boolean"), DATE("date"), DYNAMICOBJECT("dynamicobject"), ENUM("enum"), MUL_ENUM("mulenum");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
