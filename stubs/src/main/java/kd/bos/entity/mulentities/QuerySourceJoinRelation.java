// Stand-in of the host platform class kd.bos.entity.mulentities.QuerySourceJoinRelation, written from this project's callers.
package kd.bos.entity.mulentities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A join of a query entity: entityNumber (alias) joined to relEntityNumber on the conditions. */
public class QuerySourceJoinRelation implements Serializable {
    private String id;
    private String entityNumber;
    private String relEntityNumber;
    private String relEntityAlias;
    private String joinType = "LEFT";
    private final List<QSConditionRow> condition = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getRelEntityNumber() { return relEntityNumber; }
    public void setRelEntityNumber(String relEntityNumber) { this.relEntityNumber = relEntityNumber; }
    public String getRelEntityAlias() { return relEntityAlias; }
    public void setRelEntityAlias(String relEntityAlias) { this.relEntityAlias = relEntityAlias; }
    public String getJoinType() { return joinType; }
    public void setJoinType(String joinType) { this.joinType = joinType; }
    public List<QSConditionRow> getCondition() { return condition; }
    public void addCondition(QSConditionRow row) { condition.add(row); }
}
