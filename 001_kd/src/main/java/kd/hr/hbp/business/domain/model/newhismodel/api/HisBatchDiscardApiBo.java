/*
 * Request object for a batch discard that carries a list of HisDiscardApiBo entries and one
 * optional event id. It only stores values, and both fields stay null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisBatchDiscardApiBo {

    /**
     * 待作废明细版本数据集合
     */
    private List<HisDiscardApiBo> hisDiscardApiBoList;
    /**
     * 入职事件eventId，有就观察，没有就不传
     */
    private Long eventId;

    public List<HisDiscardApiBo> getHisDiscardApiBoList() {
        return hisDiscardApiBoList;
    }

    public void setHisDiscardApiBoList(List<HisDiscardApiBo> hisDiscardApiBoList) {
        this.hisDiscardApiBoList = hisDiscardApiBoList;
    }

    /**
     * Null when no event id was supplied, since the field comment allows leaving it out.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

}
