/*
 * Carries the outcome of a message push: the inherited success flag, return code and message, plus
 * counts of receivers that accepted or rejected it. It renders itself as JSON. Callers fill it
 * through setErrorResult or setResult, or through the single-field setters.
 */
package kd.hr.hbp.common.mservice;

import kd.sdk.annotation.SdkPublic;

import org.json.JSONObject;

/**
 * 推送消息结果Object
 *
 */
@SdkPublic
public class HRMSendMsgResult extends HRMServiceResult {

    private static final long serialVersionUID = -5337305349919160389L;
    /**
     * 全部被接收
     */
    public static final String CODE_ALL_SUCCESSED = "1";
    /**
     * 部分被接收
     */
    public static final String CODE_SOME_SUCCESSED = "2";
    /**
     * 全部都没有被接收
     */
    public static final String CODE_ALL_FAILED = "3";

    /**
     * 接收失败
     */
    public static final int IS_SUCCESS_FALSE = 0;
    /**
     * 接收成功
     */
    public static final int IS_SUCCESS_TRUE = 1;

    // 成功接收方数
    private int successedCnt;
    // 失败接收方数
    private int failedCnt;
    // 接收方总数
    private int totalCnt;

    /**
     * Sets only the inherited fields, so the counts keep their earlier values. A null isSuccess
     * throws NullPointerException when it is unboxed for setSuccess.
     */
    public void setErrorResult(Boolean isSuccess, String returnCode, String msg) {
        this.setSuccess(isSuccess);
        this.setReturnCode(returnCode);
        this.setMessage(msg);
    }

    /**
     * setSuccess runs before setReturnCode, so the given returnCode replaces any default that
     * setSuccess filled in. totalCnt is not touched here and keeps its last value.
     */
    public void setResult(Boolean isSuccess, String returnCode, int successedCnt, int failedCnt,
        String msg) {
        this.setSuccess(isSuccess);
        this.setReturnCode(returnCode);
        this.setMessage(msg);
        this.successedCnt = successedCnt;
        this.failedCnt = failedCnt;
    }

    public int getSuccessedCnt() {
        return successedCnt;
    }

    public void setSuccessedCnt(int successedCnt) {
        this.successedCnt = successedCnt;
    }

    public int getFailedCnt() {
        return failedCnt;
    }

    public void setFailedCnt(int failedCnt) {
        this.failedCnt = failedCnt;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    @Override
    public String toString() {
        // JSONObject's bean constructor reads the public getters, so the JSON holds the three
        // counts as well as the inherited flag, data, code and message.
        JSONObject jsonObject = new JSONObject(this);
        return jsonObject.toString();
    }
}
