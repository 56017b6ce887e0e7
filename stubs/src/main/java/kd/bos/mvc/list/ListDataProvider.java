// Stand-in of the host platform class kd.bos.mvc.list.ListDataProvider, written from this project's callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the pages of a list: the entity's rows that pass the filters, in order. */
public class ListDataProvider {

    private MainEntityType entityType;
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private boolean quickSearch;
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    /** One page; the whole count goes to the query result. */
    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder builder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
        DynamicObjectCollection all = QueryServiceHelper.query(entityType.getName(), builder.getSelectFields(),
                builder.getFilters(), builder.getOrderBys());
        int from = Math.min(start, all.size());
        int to = limit > 0 ? Math.min(all.size(), from + limit) : all.size();
        List<DynamicObject> rows = new ArrayList<>(all.subList(from, to));
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null, rows);
        queryResult.setDataCount(all.size());
        queryResult.setBillDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }

    public int getBillDataCount() {
        return queryResult.getBillDataCount();
    }

    public int getRealCount() {
        return queryResult.getDataCount();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public boolean isQuickSearch() {
        return quickSearch;
    }

    public void setQuickSearch(boolean quickSearch) {
        this.quickSearch = quickSearch;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }
}
