/*
 * Mutable holder that wraps one query-source join relation with the list of per-row join details
 * built for it and a flag recording whether the relation can be joined.
 */
package kd.hr.hbp.business.service.query.model;

import java.util.List;

import kd.bos.entity.mulentities.QuerySourceJoinRelation;

public class QueryJoinEntityRelation {
    private QuerySourceJoinRelation joinRelation;
    private List<QueryJoinConditionRowDetail> joinRowList;
    private boolean joinAble;

    /**
     * The row list starts null and the flag false, so callers must set both before reading them.
     */
    public QueryJoinEntityRelation(QuerySourceJoinRelation joinRelation) {
        this.joinRelation = joinRelation;
    }

    public QuerySourceJoinRelation getJoinRelation() {
        return joinRelation;
    }

    public void setJoinRelation(QuerySourceJoinRelation joinRelation) {
        this.joinRelation = joinRelation;
    }

    public List<QueryJoinConditionRowDetail> getJoinRowList() {
        return joinRowList;
    }

    public void setJoinRowList(List<QueryJoinConditionRowDetail> joinRowList) {
        this.joinRowList = joinRowList;
    }

    public boolean isJoinAble() {
        return joinAble;
    }

    public void setJoinAble(boolean joinAble) {
        this.joinAble = joinAble;
    }

}
