/*
 * A string literal node: the constructor tags it STR and keeps the parsed node, with no state
 * beyond the base class.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 字符
 * 
 *
 */
public class StrExpression extends Expression {
    private static final long serialVersionUID = 4119940168740352128L;
    public StrExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.STR);
        setNode(value);
    }
}
