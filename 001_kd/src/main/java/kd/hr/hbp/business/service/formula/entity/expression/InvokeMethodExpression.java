/*
 * A method-invocation node whose code, return data type and boxing template come from an
 * InvokeMethodEnum at construction. Code and return type can be replaced later through setters,
 * but afterBoxCode cannot.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.Objects;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;

/**
 * 函数调用
 * 
 *
 */
public class InvokeMethodExpression extends Expression{

    private static final long serialVersionUID = -8831048438242831613L;

    private String code;

    private String afterBoxCode;
    
    private DataTypeEnum returnDataType;

    public InvokeMethodExpression(OriginalNode value, InvokeMethodEnum invokeMethodEnum){
        setType(ExpressionNodeTypeEnum.INVOKE_METHOD);
        setNode(value);
        // With a null enum, all three fields stay null.
        if(Objects.nonNull(invokeMethodEnum)) {
            this.returnDataType = invokeMethodEnum.getReturnDataType();
            this.code = invokeMethodEnum.getCode();
            this.afterBoxCode = invokeMethodEnum.getAfterBoxCode();
        }
    }

    public  String getCode(){
        return code;
    }

    public void setCode(String code){
        this.code = code;
    }

    public DataTypeEnum getReturnDataType() {
        return returnDataType;
    }

    public void setReturnDataType(DataTypeEnum returnDataType) {
        this.returnDataType = returnDataType;
    }

    /**
     * Formats afterBoxCode with String.format, passing code as the only argument, so a format
     * specifier in the template receives the given text.
     */
    public String boxCode(String code){
        return String.format(afterBoxCode, code);
    }
}
