/*
 * Holds, for one record of one entity touched by a transaction, the entity and app it belongs to,
 * its id, whether it is the main record, the transaction status and the id of a cancelling
 * transaction. It also holds the history versions that the transaction changed for that record.
 * All state is plain fields behind accessors, so no call order is required.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * @Description 事务实体对应的变动类信息
 */
public class HisTransBusinessBo {

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 应用标识
     */
    private String appId;

    /**
     * 主键Id(主表Id)
     */
    private Long boId;

    /**
     * 是否是主表
     */
    private boolean mainBo;

    /**
     * 变动状态，默认为已执行
     */
    private String transStatus = EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue();

    /**
     * 撤销事件变动id
     */
    private Long cancelTransId;

    /**
     * 历史版本操作类
     */
    List<HisTransVersionBo> listHisTransVersionBo;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public boolean isMainBo() {
        return mainBo;
    }

    public void setMainBo(boolean mainBo) {
        this.mainBo = mainBo;
    }

    public String getTransStatus() {
        return transStatus;
    }

    /**
     * Accepts any string, including null, and nothing checks it against EventOperateEnums; a new
     * object reports the already-executed value only until this is called.
     */
    public void setTransStatus(String transStatus) {
        this.transStatus = transStatus;
    }

    public Long getCancelTransId() {
        return cancelTransId;
    }

    public void setCancelTransId(Long cancelTransId) {
        this.cancelTransId = cancelTransId;
    }

    /**
     * Returns the stored list itself, not a copy, or null until a list is set; the field is also
     * package-visible, so code in this package can read or replace it directly.
     */
    public List<HisTransVersionBo> getListHisTransVersionBo() {
        return listHisTransVersionBo;
    }

    public void setListHisTransVersionBo(List<HisTransVersionBo> listHisTransVersionBo) {
        this.listHisTransVersionBo = listHisTransVersionBo;
    }

    /**
     * Built by plain concatenation, so null fields print as null; the version list prints through
     * List.toString, and because HisTransVersionBo does not override toString, each element shows
     * as its class name and hash code.
     */
    @Override
    public String toString() {
        return "HisTransBusinessBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", appId='" + appId + '\'' +
                ", boId=" + boId +
                ", mainBo=" + mainBo +
                ", transStatus='" + transStatus + '\'' +
                ", cancelTransId=" + cancelTransId +
                ", listHisTransVersionBo=" + listHisTransVersionBo +
                '}';
    }
}
