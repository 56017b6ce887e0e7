/*
 * Describes one revocation request: the event id and its business-flow number, the entity and app
 * of the registered event-group entry, and per-entity batches of ids to revoke. Each
 * HisTransRevocationBo in the list names one entity and its ids, so revoking records in two
 * entities takes two list elements. All values travel through plain accessors.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * @Description 撤销事务实体
 */
@SdkPublic
public class HisTransRevocationListBo {

    /**
     * 待进行撤销的事件id
     */
    private Long eventId;

    /**
     * 待进行撤销的事件业务流程编号
     */
    private String eventGroupNumber;

    /**
     * 注册事件业务流程分录实体标识
     */
    private String resisterEventGroupEntityNumber;

    /**
     * 注册事件业务流程分录应用编号
     */
    private String resisterEventGroupAppId;

    /**
     * 撤销的历史版本列表
     */
    private List<HisTransRevocationBo> listHisTransRevocationBo;

    /**
     * Boxed Long, so it reads null until set.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventGroupNumber() {
        return eventGroupNumber;
    }

    public void setEventGroupNumber(String eventGroupNumber) {
        this.eventGroupNumber = eventGroupNumber;
    }

    public String getResisterEventGroupEntityNumber() {
        return resisterEventGroupEntityNumber;
    }

    public void setResisterEventGroupEntityNumber(String resisterEventGroupEntityNumber) {
        this.resisterEventGroupEntityNumber = resisterEventGroupEntityNumber;
    }

    public String getResisterEventGroupAppId() {
        return resisterEventGroupAppId;
    }

    public void setResisterEventGroupAppId(String resisterEventGroupAppId) {
        this.resisterEventGroupAppId = resisterEventGroupAppId;
    }

    /**
     * Returns the stored list or null; nothing here merges duplicate entities, so two elements may
     * name the same entity.
     */
    public List<HisTransRevocationBo> getListHisTransRevocationBo() {
        return listHisTransRevocationBo;
    }

    public void setListHisTransRevocationBo(List<HisTransRevocationBo> listHisTransRevocationBo) {
        this.listHisTransRevocationBo = listHisTransRevocationBo;
    }
}
