/*
 * Input bean for a common processing service. It carries the task, entity, batch and operation
 * identity, the handling mode and handler class name, a map of extra values, and message-queue
 * details. It holds no logic: the acker and resend flag let a handler confirm a queue message and
 * see redelivery. Every field starts null except resend, which starts false.
 */
package kd.hr.hbp.common.init;

import java.util.Map;

import kd.bos.mq.MessageAcker;

/**
 * 公共处理服务入参
 */
public class InitInParam {
    /**
     * 后台任务ID
     */
    private Long execTaskId;
    /**
     * 实体名称
     */
    private String entityNumber;
    /**
     * 批次号
     */
    private Long batchNumber;
    /**
     * 操作类型
     */
    private String operateType;
    /**
     * 处理方式 A、新增 U、更新 自动识别需要处理类型
     */
    private String handleWay;
    /**
     * 处理具体类名
     */
    private String handleClassName;
    /**
     * 其他需要传递的扩展属性
     */
    private Map<String, Object> other;
    /**
     * 消息ID
     */
    private String messageId;
    /**
     * 消息是否重复推送
     */
    private boolean resend;
    /**
     * Mq消息确认器
     */
    private MessageAcker acker;

    private String method;

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getHandleWay() {
        return handleWay;
    }

    /**
     * The field's own doc names A and U as the codes, yet any string, null included, is stored
     * without a check.
     */
    public void setHandleWay(String handleWay) {
        this.handleWay = handleWay;
    }

    /**
     * Returns the live map, not a copy, so a caller who edits it changes this parameter for any
     * later reader.
     */
    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Resend is a primitive boolean, so it reads false when it is never set.
     */
    public boolean isResend() {
        return resend;
    }

    public void setResend(boolean resend) {
        this.resend = resend;
    }

    public MessageAcker getAcker() {
        return acker;
    }

    public void setAcker(MessageAcker acker) {
        this.acker = acker;
    }

    public String getHandleClassName() {
        return handleClassName;
    }

    public void setHandleClassName(String handleClassName) {
        this.handleClassName = handleClassName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
