/*
 * Pairs a join relation with its detail rows and a flag saying whether the join can be made. The
 * constructor sets only the relation, so joinRowList stays null and joinAble stays false until
 * their setters are called.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.util.List;

import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

public class JoinEntityRelation {
    
    private HRComplexObjJoinRelation joinRelation;
    /**
     * Null until setJoinRowList is called; the constructor does not create an empty list.
     */
    private List<JoinConditionRowDetail> joinRowList;
    private boolean joinAble;

    public JoinEntityRelation(HRComplexObjJoinRelation joinRelation) {
        this.joinRelation = joinRelation;
    }

    public HRComplexObjJoinRelation getJoinRelation() {
        return joinRelation;
    }

    public void setJoinRelation(HRComplexObjJoinRelation joinRelation) {
        this.joinRelation = joinRelation;
    }

    public List<JoinConditionRowDetail> getJoinRowList() {
        return joinRowList;
    }

    public void setJoinRowList(List<JoinConditionRowDetail> joinRowList) {
        this.joinRowList = joinRowList;
    }

    public boolean isJoinAble() {
        return joinAble;
    }

    public void setJoinAble(boolean joinAble) {
        this.joinAble = joinAble;
    }
}
