/*
 * Single discard entry naming one entity number, the ids under it and an optional event id.
 * Because boIdSet is a Set, it holds each id at most once, and the class only stores what callers
 * set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.Set;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisDiscardApiBo {

    /**
     * 单据标识
     */
    private String entityNumber;

    /**
     * id集合
     */
    private Set<Long> boIdSet;

    /**
     * 入职事件eventId，有就观察，没有就不传
     */
    private Long eventId;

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

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
