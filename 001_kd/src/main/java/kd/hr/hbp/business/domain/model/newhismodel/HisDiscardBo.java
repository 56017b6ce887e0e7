/*
 * Carries a discard request for one entity: a set of business ids and the HisTransBo settings to
 * run it under. A Set holds each id only once. It has no logic of its own.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Set;

public class HisDiscardBo {
    //实体编码
    private String entityNumber;
    //业务id集合
    private Set<Long> boIdSet;
    //事务bo
    private HisTransBo hisTransBo;

    public HisTransBo getHisTransBo() {
        return hisTransBo;
    }

    public void setHisTransBo(HisTransBo hisTransBo) {
        this.hisTransBo = hisTransBo;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Long> getBoIdSet() {
        return boIdSet;
    }

    public void setBoIdSet(Set<Long> boIdSet) {
        this.boIdSet = boIdSet;
    }
}
