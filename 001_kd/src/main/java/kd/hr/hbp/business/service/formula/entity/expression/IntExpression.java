package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 整数类型表达式
 * 
 *
 */
public class IntExpression extends Expression {
    /**
     * Integer literal node, kept apart from NumExpression by its INT type.
     */
    private static final long serialVersionUID = 8432831914209368225L;
    public IntExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.INT);
        setNode(value);
    }
}
