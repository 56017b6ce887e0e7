package kd.hr.hbp.business.service.complexobj.model;

import java.util.List;

import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * A join condition item resolved through base data: the property to join on after the extra
 * joins, and those extra joins in order.
 */
public class ComplexJoinBo {

    private final String joinProp;

    private final List<HRComplexObjJoinRelation> extJoinRelationList;

    public ComplexJoinBo(String joinProp, List<HRComplexObjJoinRelation> extJoinRelationList) {
        this.joinProp = joinProp;
        // Stored without a copy, so the caller and this object share one list, and a change made
        // through either shows in both.
        this.extJoinRelationList = extJoinRelationList;
    }

    public String getJoinProp() {
        return joinProp;
    }

    /**
     * The list is handed out as held; callers may reorder it in place.
     */
    public List<HRComplexObjJoinRelation> getExtJoinRelationList() {
        return extJoinRelationList;
    }
}
