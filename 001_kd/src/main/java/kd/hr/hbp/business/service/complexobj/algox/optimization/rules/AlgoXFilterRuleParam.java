/*
 * Input for a filter rule about one entity: its alias, number, join relations and filters, plus
 * whether it is the main entity. All fields are final. The constructor chosen fixes isMainEntity,
 * so the flag always matches the join shape passed in.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization.rules;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

public class AlgoXFilterRuleParam {


    private final String entityAlias;

    private final String entityNumber;

    private final List<HRComplexObjJoinRelation> joinRelations;

    private final List<QFilter> qFilterList;

    private final boolean isMainEntity;


    /**
     * Main-entity form: the join relation list is kept as passed.
     */
    public AlgoXFilterRuleParam(String entityAlias, String entityNumber,
                           List<HRComplexObjJoinRelation> joinRelations, List<QFilter> qFilterList) {
        this.entityAlias = entityAlias;
        this.entityNumber = entityNumber;
        this.joinRelations = joinRelations;
        this.qFilterList = qFilterList;
        this.isMainEntity = true;
    }

    /**
     * Joined-entity form: the single relation is wrapped in a new one-element list.
     */
    public AlgoXFilterRuleParam(String entityAlias, String entityNumber, HRComplexObjJoinRelation joinRelation,
                           List<QFilter> qFilterList) {
        this.entityAlias = entityAlias;
        this.entityNumber = entityNumber;
        this.joinRelations = Lists.newArrayList(joinRelation);
        this.qFilterList = qFilterList;
        this.isMainEntity = false;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<HRComplexObjJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public boolean isMainEntity() {
        return isMainEntity;
    }
}
