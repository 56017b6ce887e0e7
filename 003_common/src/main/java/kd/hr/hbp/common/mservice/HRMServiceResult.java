/*
 * Generic result object for service calls: a success flag, an arbitrary payload, a return code and
 * a message. The static fail and success factories build a filled instance, and their shorter
 * overloads pass the default codes to the full ones. setSuccess backs an empty return code with
 * the default that matches the flag. toMap exposes the four fields under fixed keys for
 * subclasses.
 */
package kd.hr.hbp.common.mservice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 微服务通用返回对象
 *
 */
@SdkPublic(scriptName = " HR微服务公共返回结果")
public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 2873378566105194014L;

    /**
     * 默认成功code
     */
    public static final String DEFAULT_SUCCESS_CODE = "success";

    /**
     * 默认失败code
     */
    public static final String DEFAULT_ERROR_CODE = "fail";

    /**
     * 是否成功，默认：true
     */
    private boolean success = true;

    /**
     * 返回值，对象类型
     */
    private Object returnData;

    /**
     * 返回码，string类型
     */
    private String returnCode;

    /**
     * 消息，string类型
     */
    private String message;

    /**
     * setSuccess(false) runs while returnCode is still null, so the code briefly becomes the
     * default fail code before errorCode overwrites it. A null errorCode therefore leaves the code
     * null.
     */
    public static HRMServiceResult fail(String message, String errorCode) {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(false);
        result.setMessage(message);
        result.setReturnCode(errorCode);
        return result;
    }

    public static HRMServiceResult fail(String msg) {
        return fail(msg, DEFAULT_ERROR_CODE);
    }

    public static HRMServiceResult success() {
        return success(null, DEFAULT_SUCCESS_CODE);
    }

    public static HRMServiceResult success(Object returnData) {
        return success(returnData, DEFAULT_SUCCESS_CODE);
    }

    /**
     * Leaves message null. As in fail, the passed returnCode replaces the default set by
     * setSuccess, so success(data, null) yields a null code.
     */
    public static HRMServiceResult success(Object returnData, String returnCode) {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(true);
        result.setReturnData(returnData);
        result.setReturnCode(returnCode);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Fills a default only when returnCode is empty. A code that is already set is kept even if it
     * no longer matches the flag: setSuccess(false) after success() still reports "success".
     */
    public void setSuccess(boolean success) {
        if (StringUtils.isEmpty(returnCode)) {
            if (success) {
                this.returnCode = DEFAULT_SUCCESS_CODE;
            } else {
                this.returnCode = DEFAULT_ERROR_CODE;
            }
        }
        this.success = success;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Keys match the field names, and fields that were never set are put in as null values.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> ret = new HashMap<>();
        ret.put("success", isSuccess());
        ret.put("message", getMessage());
        ret.put("returnData", getReturnData());
        ret.put("returnCode", getReturnCode());
        return ret;
    }
}
