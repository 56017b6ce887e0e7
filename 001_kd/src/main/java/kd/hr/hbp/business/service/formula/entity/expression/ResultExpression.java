/*
 * Carries a piece of generated code together with the source text it came from, its data type and,
 * optionally, the expression it was built from. Every field has a setter, so later steps can
 * rewrite the code or the type.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 输出结果表达式
 * 
 *
 */
public class ResultExpression extends Expression {
    private static final long serialVersionUID = 7383798735910501156L;

    private String originalCode;            // 原始代码(如if (2 > 1) return 3)
    private String code;                    // 生成代码
    private DataTypeEnum dataType;           // 类型
    private Expression originalExp;         // 原始表达式

    /**
     * The caller picks the node type rather than it being fixed. This form leaves originalExp
     * null.
     */
    public ResultExpression(ExpressionNodeTypeEnum nodeType, String originalCode,
                            String code, DataTypeEnum dataType, OriginalNode node){
        setType(nodeType);
        setNode(node);
        this.originalCode = originalCode;
        this.code = code;
        this.dataType = dataType;
    }

    /**
     * Works like the five-argument form but also records the source expression, which
     * getOriginalExp returns.
     */
    public ResultExpression(ExpressionNodeTypeEnum nodeType, String originalCode, String code,
                            DataTypeEnum dataType, Expression originalExp, OriginalNode node) {
        setType(nodeType);
        setNode(node);
        this.originalCode = originalCode;
        this.code = code;
        this.dataType = dataType;
        this.originalExp = originalExp;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Kept apart from the node type that getType returns; the two use different enums.
     */
    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Expression getOriginalExp() {
        return originalExp;
    }

    public void setOriginalExp(Expression originalExp) {
        this.originalExp = originalExp;
    }
}
