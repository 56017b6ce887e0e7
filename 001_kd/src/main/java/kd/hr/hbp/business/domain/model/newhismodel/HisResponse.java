package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 历史模型服务返回结果
 * Result of the history model services. A new response stands for success (code "200"); a
 * failure sets another code and the error message.
 *
 * @param <T> type of the returned data
 */
@SdkPublic
public class HisResponse<T> implements Serializable {

    private static final long serialVersionUID = -4310672934761209375L;

    /**
     * Defaults to "200", so a response that nothing touched reads as success; a failure must set
     * another code.
     */
    private String code = "200";

    private String errorMessage;

    private T data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set together with a code other than "200"; on success it stays null.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
