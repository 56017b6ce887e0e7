/*
 * Groups, for one entity, the ids of the records whose changes are to be revoked;
 * HisTransRevocationListBo carries a list of these, one per entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * @Description 历史版本对象按事务对象所属的实体进行分组，进行变动要素的撤销
 */
@SdkPublic
public class HisTransRevocationBo {

    /**
     * 实体编号
     */
    private String entityNumber;

    /**
     * 事件Id 已弃用
     */
    @Deprecated
    private Long eventId;

    /**
     * 实体下待撤销的数据id
     */
    private List<Long> boId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Deprecated
    public Long getEventId() {
        return eventId;
    }

    @Deprecated
    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns the stored id list itself or null; despite the singular name it holds every id for
     * the entity, so three records give a three-element list.
     */
    public List<Long> getBoId() {
        return boId;
    }

    public void setBoId(List<Long> boId) {
        this.boId = boId;
    }
}
