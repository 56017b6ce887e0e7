/*
 * A date-time literal node tagged DATETIME that keeps only the parsed node. DateExpression extends
 * it and replaces the type after this constructor runs.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 日期时间
 * 
 *
 */
public class DateTimeExpression extends Expression {
    private static final long serialVersionUID = -1758956153682381264L;
    public DateTimeExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.DATETIME);
        setNode(value);
    }
}
