/*
 * A reference to a calculation item, built on AssExpression with its type switched from ASS to
 * ITEM.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 引用表达式
 * 
 *
 */
public class ItemExpression extends AssExpression {
    private static final long serialVersionUID = -8483821827429781077L;
    public ItemExpression(OriginalNode item){
        super(item);
        setType(ExpressionNodeTypeEnum.ITEM);
        setNode(item);
    }

    @Override
    public DataTypeEnum getDataType() {
        if (calItem != null) {
            return calItem.getDataType();
        }
        return super.getDataType();
    }


}
