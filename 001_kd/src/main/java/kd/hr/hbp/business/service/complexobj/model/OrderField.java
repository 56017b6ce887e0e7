/*
 * Serializable description of one sort key. It holds the alias the column has in the result, the
 * alias actually used for ordering, the column's data type, the direction string, and whether the
 * column should be removed from the output after sorting. The constructor sets every value, and
 * each one can later be replaced through its setter.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

public class OrderField implements Serializable {

    /**
     * Fixed so serialized instances stay readable across builds; changing it makes earlier
     * serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1274549379438776976L;
    /**
     * 排序字段别名
     */
    private String alias;
    /**
     * 排序用的字段别名
     */
    private String orderAlias;
    /**
     * 排序字段数据类型
     */
    private DataTypeEnum dataType;
    /**
     * 排序方式
     */
    private String order;
    /**
     * 在输出结果集中是否删除此字段
     */
    private boolean isOutputRemove;

    public OrderField(String alias, String orderAlias, DataTypeEnum dataType, String order, boolean isOutputRemove) {
        this.alias = alias;
        this.orderAlias = orderAlias;
        this.dataType = dataType;
        this.order = order;
        this.isOutputRemove = isOutputRemove;
    }

    public String getAlias() {
        return alias;
    }

    public String getOrderAlias() {
        return orderAlias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    /**
     * Returned exactly as stored; this class does not check or normalise the direction string.
     */
    public String getOrder() {
        return order;
    }

    /**
     * When true, the field is meant only for sorting and should not remain in the final columns.
     */
    public boolean isOutputRemove() {
        return isOutputRemove;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setOrderAlias(String orderAlias) {
        this.orderAlias = orderAlias;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setOutputRemove(boolean outputRemove) {
        isOutputRemove = outputRemove;
    }
}
