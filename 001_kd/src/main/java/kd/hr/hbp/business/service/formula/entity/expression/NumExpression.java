/*
 * A numeric literal node: the constructor tags it NUM and keeps the parsed node, with no state
 * beyond the base class.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 数值
 * 
 *
 */
public class NumExpression extends Expression {
    private static final long serialVersionUID = 8571649075036624681L;
    public NumExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.NUM);
        setNode(value);
    }
}
