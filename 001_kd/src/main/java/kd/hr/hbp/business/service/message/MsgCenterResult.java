/*
 * A serializable holder for one subscriber's consumption outcome, sent as a value of the result
 * map passed to the message center. HRMsgCenterConsumer sets the receive status ("A" or "B"), the
 * failure text, and the handle status and consume message copied from a subscriber's returned
 * MsgCenterResult.
 */
package kd.hr.hbp.business.service.message;

import java.io.Serializable;

/**
 * @Description：消息消费结果反馈对象
 */
public class MsgCenterResult implements Serializable {
    /**
     * Fixed version id so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = 2873378566105194014L;

    /**
     * 消息ID
     */
    private long msgCenterId;

    /**
     * 消息订阅记录ID
     */
    private long subscribeId;

    /**
     * 消息接收状态：A接收，B失败
     */
    private String recStatus;

    /**
     * 消息接受失败描述
     */
    private String recMessage;

    /**
     * 消息消费者消费记录
     */
    private String consumeMsg;

    /**
     * 消息消费状态
     */
    private String handleStatus;

    /**
     * 消息订阅记录Number
     */
    private String msgSubNo;

    /**
     * In HRMsgCenterConsumer the ids are carried by the map key, so msgCenterId, subscribeId and
     * msgSubNo are left at their defaults there.
     */
    public long getMsgCenterId() {
        return msgCenterId;
    }

    public void setMsgCenterId(long msgCenterId) {
        this.msgCenterId = msgCenterId;
    }

    public long getSubscribeId() {
        return subscribeId;
    }

    public void setSubscribeId(long subscribeId) {
        this.subscribeId = subscribeId;
    }

    public String getRecStatus() {
        return recStatus;
    }

    public void setRecStatus(String recStatus) {
        this.recStatus = recStatus;
    }

    public String getRecMessage() {
        return recMessage;
    }

    public void setRecMessage(String recMessage) {
        this.recMessage = recMessage;
    }

    public String getConsumeMsg() {
        return consumeMsg;
    }

    public void setConsumeMsg(String consumeMsg) {
        this.consumeMsg = consumeMsg;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getMsgSubNo() {
        return msgSubNo;
    }

    public void setMsgSubNo(String msgSubNo) {
        this.msgSubNo = msgSubNo;
    }
}
