/*
 * A node with no parsed node whose constructor tags it OPERATOR, the same type OperatorExpression
 * uses.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

public class SpecialExpression extends Expression {

    private static final long serialVersionUID = -579286662075427549L;

    public SpecialExpression() {
        setType(ExpressionNodeTypeEnum.OPERATOR);
    }


}
