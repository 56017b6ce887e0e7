/*
 * A date literal node. The parent constructor first tags it DATETIME, then the later setType call
 * here replaces that with DATE.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 日期
 * 
 *
 */
public class DateExpression extends DateTimeExpression {
    private static final long serialVersionUID = -1758956153682381264L;

    public DateExpression(OriginalNode value){
        super(value);
        setType(ExpressionNodeTypeEnum.DATE);
        setNode(value);
    }
}
