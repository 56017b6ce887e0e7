// Stand-in of the host platform class kd.bos.ext.hr.ruleengine.infos.ConditionInfo, written from this project's callers.
package kd.bos.ext.hr.ruleengine.infos;

/** One condition of a rule: param operators value. */
public class ConditionInfo {
    private String param;
    private String paramType;
    private String operators;
    private String value;
    private String valueDataType;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(String valueDataType) {
        this.valueDataType = valueDataType;
    }
}
