/*
 * An operator node: the constructor tags it OPERATOR and keeps the parsed node. SpecialExpression
 * uses the same type but has no node.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 操作符表达式
 * 
 *
 */
public class OperatorExpression extends Expression {

    private static final long serialVersionUID = 8781150592617922425L;

    public OperatorExpression(OriginalNode operation) {
        setType(ExpressionNodeTypeEnum.OPERATOR);
        setNode(operation);
    }
}
