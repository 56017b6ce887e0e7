/*
 * Serializable error entry that links one object id to a message text and an error number. The
 * three fields are independent, and any of them may be null.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.io.Serializable;

/**
 * description: 业务模型校验错误信息
 */
public class HisEntityValidateErrorMsgBo implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 8919733041645915123L;

    /**
     * 对应的业务模型对象ID
     */
    private Long boId;

    /**
     * 数据校验错误信息
     */
    private String errorMsg;

    /**
     * Stored as a String apart from errorMsg, so setting one of them leaves the other unchanged.
     */
    private String errorNumber;

    public String getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(String errorNumber) {
        this.errorNumber = errorNumber;
    }

    /**
     * boId is a boxed Long, so an unset id reads as null rather than 0.
     */
    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
