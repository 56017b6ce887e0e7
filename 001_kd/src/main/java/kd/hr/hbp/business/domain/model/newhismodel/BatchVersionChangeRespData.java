/*
 * Carries the result of a batch version change: one event id paired with the list of per-record
 * VersionChangeRespData responses. It has getters and setters only, no logic.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BatchVersionChangeRespData {
    /**
     * A Long, so it stays null until it is set.
     */
    private Long eventId;

    private List<VersionChangeRespData> versionChangeRespDataList;//变更vo

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }

    public void setVersionChangeRespDataList(List<VersionChangeRespData> versionChangeRespDataList) {
        this.versionChangeRespDataList = versionChangeRespDataList;
    }
}
