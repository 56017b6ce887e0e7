// Stand-in of the host platform class kd.bos.entity.QueryEntityType, written from this project's callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A query over a main entity joined with others; its properties are those of the main entity. */
public class QueryEntityType extends MainEntityType {
    private MainEntityType mainEntityType;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    public MainEntityType getMainEntityType() { return mainEntityType; }
    public void setMainEntityType(MainEntityType mainEntityType) { this.mainEntityType = mainEntityType; }
    public List<JoinEntity> getJoinEntitys() { return joinEntitys; }
    public List<QuerySourceJoinRelation> getJoinRelations() { return joinRelations; }
    public List<QuerySelectField> getSelectFields() { return selectFields; }

    /** The types of the joined entities. */
    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> list = new ArrayList<>();
        for (JoinEntity j : joinEntitys) {
            list.add(EntityMetadataCache.getDataEntityType(j.getEntityName()));
        }
        return list;
    }

    @Override
    public String getEntityName() {
        return mainEntityType == null ? getName() : mainEntityType.getName();
    }

    public String getEditEntityName() {
        return getEntityName();
    }

    /** The alias of the edit (main) entity inside the query: its number (the table is getAlias()). */
    public String getEditEntityAliasName() {
        return mainEntityType == null ? null : mainEntityType.getName();
    }

    public String getEntityAlias() {
        return getEditEntityAliasName();
    }

    public DataSet getQueryDataSet(String fields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(getName(), getEntityName(), fields, filters, orderBys);
    }

    public DataSet getQueryDataSet(String fields, QFilter[] filters, String orderBys, boolean isLimit, int start,
            int limit) {
        int top = isLimit ? start + limit : -1;
        DataSet ds = QueryServiceHelper.queryDataSet(getName(), getEntityName(), fields, filters, orderBys, top);
        return isLimit && start > 0 ? ds.range(start, limit) : ds;
    }
}
