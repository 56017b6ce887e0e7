/*
 * Carries the parameters a third party passes to add event changes. It holds immediate-effect and
 * atomic flags that default to true and false, the main entity identifier and record id, an event
 * id, and one HisVersionParamBo per business entity. HisVersionParamBo has its own eventId and
 * mainBoId fields, and nothing in this class copies its values into the items.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * @Description 新增事件变动第三方传参
 */
@SdkPublic
public class HisVersionParamListBo {

    /**
     * 是否立即生效
     */
    private boolean effImmediately = true;

    /**
     * 是否原子事务
     */
    private boolean atomicTrans = false;

    /**
     * 主实体标识
     */
    private String mainEntityNumber;

    /**
     * 主业务数据id
     */
    private Long mainBoId;

    /**
     * 事件id
     */
    private Long eventId;


    /**
     * 业务实体历史版本信息表
     */
    private List<HisVersionParamBo> listHisVersionParamBo;

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public Long getMainBoId() {
        return mainBoId;
    }

    public void setMainBoId(Long mainBoId) {
        this.mainBoId = mainBoId;
    }

    /**
     * Boxed Long, so it is null until set.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns the stored list, not a copy, or null if it was never set.
     */
    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }
}
