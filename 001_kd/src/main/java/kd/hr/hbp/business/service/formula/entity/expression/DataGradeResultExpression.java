/*
 * The result node of a data-grading formula, pairing the parsed node with a ReturnItem that is
 * fixed at construction.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 数据分级公式结果表达式
 *
 */
public class DataGradeResultExpression extends Expression {
    private static final long serialVersionUID = 5196758007244078808L;
    private final ReturnItem returnItem;

    public DataGradeResultExpression(OriginalNode dataGradeResult, ReturnItem returnItem){
       // Uses the same DATA_GRADE type as DataGradeExpression, so code that checks only the type
       // cannot tell the two apart.
       setType(ExpressionNodeTypeEnum.DATA_GRADE);
       setNode(dataGradeResult);
       this.returnItem = returnItem;
    }

    public ReturnItem getReturnItem() {
        return returnItem;
    }
}
