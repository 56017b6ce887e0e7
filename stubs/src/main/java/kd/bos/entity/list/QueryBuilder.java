// Stand-in of the host platform class kd.bos.entity.list.QueryBuilder, written from this project's callers.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** One list query: entity, selected fields, filters, order and page. */
public class QueryBuilder {

    private MainEntityType entityType;
    private DynamicObjectType returnEntityType;
    private String selectFields;
    private QFilter[] filters;
    private String orderBys;
    private int start;
    private int limit;

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public void setReturnEntityType(DynamicObjectType returnEntityType) {
        this.returnEntityType = returnEntityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
