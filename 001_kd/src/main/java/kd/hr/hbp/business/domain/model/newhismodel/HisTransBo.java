/*
 * Describes the transaction a history operation runs under: event id, type, execution mode,
 * status, batch type, an optional event id to cancel, a recursionNoSave switch and the list of
 * business items. With no setters called, a new instance takes its defaults from
 * EventOperateEnums: EVENT_TYPE_BUSINESS, EVENT_EXECUTE_HANDLE, EVENT_STATUS_ALREADY_EXEC and
 * EVENT_PATCH_TYPE_SINGLE. It has no logic beyond storing values.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

public class HisTransBo {

    /**
     * eventId and cancelEventId are Long and stay null until they are set.
     */
    private Long eventId;//事务id

    private String transType = EventOperateEnums.EVENT_TYPE_BUSINESS.getValue();//事务类型
    //执行方式
    private String transExecuteMode = EventOperateEnums.EVENT_EXECUTE_HANDLE.getValue();

    //事务执行态
    private String transStatus = EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue();
    //事务批次
    private String transBatchType = EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue();
    //撤销事务id
    private Long cancelEventId;

    /**
     * A boxed Boolean that starts as false. A null passed to the setter comes back as null from
     * the getter, and unboxing that null throws a NullPointerException.
     */
    private Boolean recursionNoSave = false;

    /**
     * The field name starts with a capital L while the accessors are getListHisTransBusinessBo and
     * setListHisTransBusinessBo. The list stays null until it is set.
     */
    private List<HisTransBusinessBo> ListHisTransBusinessBo;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTransExecuteMode() {
        return transExecuteMode;
    }

    public void setTransExecuteMode(String transExecuteMode) {
        this.transExecuteMode = transExecuteMode;
    }

    public String getTransStatus() {
        return transStatus;
    }

    public void setTransStatus(String transStatus) {
        this.transStatus = transStatus;
    }

    public String getTransBatchType() {
        return transBatchType;
    }

    public void setTransBatchType(String transBatchType) {
        this.transBatchType = transBatchType;
    }

    public Long getCancelEventId() {
        return cancelEventId;
    }

    public void setCancelEventId(Long cancelEventId) {
        this.cancelEventId = cancelEventId;
    }

    public List<HisTransBusinessBo> getListHisTransBusinessBo() {
        return ListHisTransBusinessBo;
    }

    public void setListHisTransBusinessBo(List<HisTransBusinessBo> listHisTransBusinessBo) {
        ListHisTransBusinessBo = listHisTransBusinessBo;
    }

    public Boolean getRecursionNoSave() {
        return recursionNoSave;
    }

    public void setRecursionNoSave(Boolean recursionNoSave) {
        this.recursionNoSave = recursionNoSave;
    }
}
