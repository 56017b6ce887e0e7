/*
 * A boolean literal node: the constructor tags it BOOLEAN and keeps the parsed node, with no other
 * state beyond the base class.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

public class BooleanExpression extends Expression {
    private static final long serialVersionUID = 872231618283266200L;
    public BooleanExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.BOOLEAN);
        setNode(value);
    }
}
