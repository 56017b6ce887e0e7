/*
 * An assignment-style expression node that carries a referenced calculation item, an extra
 * item-type string and a data type, on top of the base type and node. ItemExpression extends it
 * and reads calItem directly. The three shorter constructors all hand off to the four-argument
 * one, which defaults the type to ASS and the data type to null.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 赋值表达式
 *
 */
public class AssExpression extends Expression {

    private static final long serialVersionUID = 8781150592617922425L;

    // 引用项目
    protected CalItem calItem;

    // 附加项目
    protected String itemType;

    // 数据类型
    protected DataTypeEnum dataType;

    public AssExpression(OriginalNode item) {
        this(ExpressionNodeTypeEnum.ASS, item, null);
    }

    public AssExpression(ExpressionNodeTypeEnum typeEnum, OriginalNode item) {
        this(typeEnum, item, null);
    }

    public AssExpression(OriginalNode item, DataTypeEnum dataType) {
        this(ExpressionNodeTypeEnum.ASS, item, dataType);
    }

    /**
     * Sets the type and node through the base setters. calItem and itemType stay null until their
     * setters are called.
     */
    public AssExpression(ExpressionNodeTypeEnum typeEnum, OriginalNode item, DataTypeEnum dataType) {
        setType(typeEnum);
        setNode(item);
        this.dataType = dataType;
    }

    public CalItem getCalItem() {
        return calItem;
    }

    public void setCalItem(CalItem calItem) {
        this.calItem = calItem;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }
}
