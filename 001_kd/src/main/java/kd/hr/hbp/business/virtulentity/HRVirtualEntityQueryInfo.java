/*
 * Serializable holder for one query against a QueryEntityType: the selected fields as one string,
 * where-filters and join (on) filters as QFilter lists, an order-by string, paging start and
 * limit, and a report id. Both filter lists start as empty mutable ArrayLists, so a caller can add
 * filters to the list returned by the getter without calling a setter. start and limit start at 0,
 * and reportId starts at 0 as a primitive long.
 */
package kd.hr.hbp.business.virtulentity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

/**
 *
 * HR虚拟实体统计分析sdk
 *
 */
public class HRVirtualEntityQueryInfo implements Serializable {

    private static final long serialVersionUID = 6788245765384723908L;
    /**
     * 实体类型
     */
    private QueryEntityType queryEntityType;
    /**
     * 查询字段
     */
    private String queryFields;
    /**
     * 条件过滤
     */
    private List<QFilter> whereQFilters = new ArrayList<>(10);

    /**
     * 连接条件
     */
    private List<QFilter> onQFilters = new ArrayList<>(10);

    /**
     * 排序字段
     */
    private String orderBys;
    /**
     * 起始
     */
    private int start = 0;

    /**
     * 条数
     */
    private int limit = 0;

    /**
     * 报表id
     */
    private long reportId;

    public QueryEntityType getQueryEntityType() {
        return queryEntityType;
    }

    public void setQueryEntityType(QueryEntityType queryEntityType) {
        this.queryEntityType = queryEntityType;
    }

    public String getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(String queryFields) {
        this.queryFields = queryFields;
    }

    /**
     * Returns the field itself, so filters added to the returned list change this object's
     * where-filters.
     */
    public List<QFilter> getWhereQFilters() {
        return whereQFilters;
    }

    /**
     * Replaces the list reference outright; passing null makes getWhereQFilters return null
     * instead of the initial empty list.
     */
    public void setWhereQFilters(List<QFilter> whereQFilters) {
        this.whereQFilters = whereQFilters;
    }

    /**
     * Returns the live join-filter list, so additions through it are kept on this object.
     */
    public List<QFilter> getOnQFilters() {
        return onQFilters;
    }

    /**
     * Replaces the join-filter list reference; null is stored as given.
     */
    public void setOnQFilters(List<QFilter> onQFilters) {
        this.onQFilters = onQFilters;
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

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }
}
