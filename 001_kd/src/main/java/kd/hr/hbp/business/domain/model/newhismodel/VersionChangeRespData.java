/*
 * Mutable result holder that pairs an event id with an entity number and an array of DynamicObject
 * rows. It has no logic, so each value is set and read only through its getters and setters, and
 * unset fields stay null.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class VersionChangeRespData {

    /**
     * 出异动后的eventid
     */
    private Long eventId;

    /**
     * 针对出异动后eventid，查询出的时间线中的单据标识
     */
    private String entityNumber;
    
    /**
     * 找出异动后的行中的变化前后自定义信息
     *
     */
    private DynamicObject[] newDynamicObjects;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller changing its elements changes what
     * every other reader of this object sees.
     */
    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }

    public void setNewDynamicObjects(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }

}
