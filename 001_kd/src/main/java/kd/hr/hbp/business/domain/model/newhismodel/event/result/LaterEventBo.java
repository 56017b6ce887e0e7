/*
 * Plain holder for one event that comes after the searched event, filled by setters and read by
 * getters with no checks. The event's header values sit in flat fields, and the data it touched
 * hangs off a list of LaterEventEntityBo, one per entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event.result;

import java.util.Date;
import java.util.List;

/**
 * 后续事件
 * An event found after the searched one, with the data it touched grouped by entity.
 */
public class LaterEventBo {

    private Long eventId;

    /**
     * The Date is stored and returned as held, so a caller that mutates it changes this event too.
     */
    private Date operateDate;

    private String eventType;

    /**
     * 执行方式
     */
    private String executeWay;

    private String eventBatchType;

    private String status;

    /**
     * Stays null until setLaterEventEntityBoList is called, so readers must handle null as well as
     * an empty list.
     */
    private List<LaterEventEntityBo> laterEventEntityBoList;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Date getOperateDate() {
        return operateDate;
    }

    public void setOperateDate(Date operateDate) {
        this.operateDate = operateDate;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getExecuteWay() {
        return executeWay;
    }

    public void setExecuteWay(String executeWay) {
        this.executeWay = executeWay;
    }

    public String getEventBatchType() {
        return eventBatchType;
    }

    public void setEventBatchType(String eventBatchType) {
        this.eventBatchType = eventBatchType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<LaterEventEntityBo> getLaterEventEntityBoList() {
        return laterEventEntityBoList;
    }

    public void setLaterEventEntityBoList(List<LaterEventEntityBo> laterEventEntityBoList) {
        this.laterEventEntityBoList = laterEventEntityBoList;
    }
}
