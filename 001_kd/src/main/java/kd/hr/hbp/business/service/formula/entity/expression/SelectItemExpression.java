/*
 * A node for a selected item that pairs the parsed node with a SelectItem. The constructor tags it
 * SELECT_ITEM, and the SelectItem can be swapped later through its setter.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 选择项目表达式
 * 
 */
public class SelectItemExpression extends Expression {

    private static final long serialVersionUID = -7820824252386639020L;
    private SelectItem selectItem;

    public SelectItemExpression(OriginalNode node, SelectItem selectItem) {
        setType(ExpressionNodeTypeEnum.SELECT_ITEM);
        setNode(node);
        // A null selectItem is stored as given, with no check.
        this.selectItem = selectItem;
    }

    public SelectItem getSelectItem() {
        return selectItem;
    }

    public void setSelectItem(SelectItem selectItem) {
        this.selectItem = selectItem;
    }
}
