/*
 * A null literal node: the constructor tags it NULL and keeps the parsed node, with no other
 * state.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

public class NullExpression extends Expression {
    private static final long serialVersionUID = -4478931729466059454L;
    public NullExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.NULL);
        setNode(value);
    }
}
