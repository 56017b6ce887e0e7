/*
 * Wraps a service result with a business outcome (success flag, message and error code) and keeps
 * encryption failures apart from that outcome. It can also encrypt the payload the same way the
 * request does. A response built from an HrEncryptApiRequest copies the request's scheme id and
 * flag, so the callee answers with the caller's scheme. The coordinate constructor reads the
 * system parameter instead, and the no-arg constructor used by the static factories leaves
 * encryption off. setEncryptData records the payload's runtime class in dataType, which
 * getDecryptData later uses to rebuild a typed object. Any failure while encrypting or decrypting
 * marks the response failed before the exception is thrown.
 */
package kd.hr.hbp.common.encryptapi;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 带加密功能的接口返回对象，区分业务结果的描述和代码的异常信息
 *
 * @param <T>
 */
public class HrEncryptApiResponse<T> implements Serializable {

    private static final Log log = LogFactory.getLog(HrEncryptApiResponse.class);

    private static final long serialVersionUID = 3387455593507729046L;

    /**
     * Default codes that setSuccess, dealException and the factories put into errorCode when no
     * specific code is given.
     */
    private static final String SUCCESS = "success";
    private static final String ERROR = "fail";

    //需要调用的云编码
    private String cloudId;
    //需要调用的应用编码
    private String appId;
    //需要调用的服务
    private String serviceName;
    //需要调用的方法
    private String methodName;
    //加密方案id
    private Long encryptSchemeId;
    //是否加密
    private boolean isEncrypt;
    //业务调用是否成功，默认成功
    private boolean success = true;
    //返回数据
    private T data;
    /**
     * Target class for deserializing after decryption; both routing constructors start it at
     * Object.class, while the no-arg constructor leaves it null until setEncryptData receives a
     * non-null value.
     */
    private Class<?> dataType;
    //错误信息
    private String message;
    //错误码
    private String errorCode;

    /**
     * Encryption off, success true, errorCode and dataType null; the static factories start from
     * this state.
     */
    public HrEncryptApiResponse() {
    }

    /**
     * Copies routing and encryption state from the request without reading the system parameter
     * again, so request and response encrypt with the same scheme.
     */
    public HrEncryptApiResponse(HrEncryptApiRequest request) {
        this.cloudId = request.getCloudId();
        this.appId = request.getAppId();
        this.serviceName = request.getServiceName();
        this.methodName = request.getMethodName();
        this.encryptSchemeId = request.getEncryptSchemeId();
        this.isEncrypt = request.getEncrypt();
        this.dataType = Object.class;
    }

    public HrEncryptApiResponse(String cloudId, String appId, String serviceName, String methodName) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.dataType = Object.class;
        initEncryptInfo();
    }

    private void initEncryptInfo() {
        //如果从系统启动参数中获取到了 则强制需要加密
        Long systemParamSchemeId = HrEncryptMServiceUtils.getSchemeIdFromSystemParam();
        // 0 means no scheme; a non-zero id forces encryption on, as in the request.
        if (systemParamSchemeId != 0) {
            this.encryptSchemeId = systemParamSchemeId;
            this.isEncrypt = true;
        }
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Long getEncryptSchemeId() {
        return encryptSchemeId;
    }

    public void setEncryptSchemeId(Long encryptSchemeId) {
        this.encryptSchemeId = encryptSchemeId;
    }

    public Boolean getEncrypt() {
        return isEncrypt;
    }

    public void setSuccess(boolean success) {
        // Fills errorCode only when none is set, so a code assigned earlier, such as one taken
        // from a KDException, is kept; otherwise true gives "success" and false gives "fail".
        if (StringUtils.isEmpty(this.errorCode)) {
            if (success) {
                this.errorCode = SUCCESS;
            } else {
                this.errorCode = ERROR;
            }
        }
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 序列化并加密
     *
     * @param dataT
     */
    public void setEncryptData(T dataT) {
        //不加密直接赋值
        if (!isEncrypt || encryptSchemeId == null || encryptSchemeId == 0) {
            // Unencrypted path: the payload is stored as is, and dataType is still recorded below.
            this.data = dataT;
        } else {
            // With encryption on, null returns early and leaves data and dataType unchanged.
            if (dataT == null) {
                return;
            }
            try {
                //序列化成JSON拿String
                String dataStr = SerializationUtils.toJsonString(dataT);
                JSONObject jsonObject = PermissionServiceHelper.encryptData(encryptSchemeId, dataStr);
                Boolean flag = jsonObject.getBoolean("success");
                // The helper's description becomes this response's message before the throw, which
                // the catch below handles.
                if (!flag) {
                    this.message = jsonObject.getString("description");
                    log.error("HrEncryptApiResponse encryptData error :" + message);
                    throw new KDBizException(message);
                }
                // The ciphertext string is stored through an unchecked cast to T, so T is only
                // nominal while the payload is encrypted.
                this.data = (T) jsonObject.getString("data");
            } catch (Exception e) {
                // dealException marks the response failed with code "fail" and keeps the
                // exception's message, falling back to the localized text when that message is
                // empty; the KDBizException thrown above also lands here, so the helper's
                // description is kept.
                this.dealException(e, ResManager.loadKDString("加密失败，请联系管理员。", "HrEncryptMServiceUtils_1", "hrmp-hbp-common"));
                log.error("HrEncryptApiResponse encryptData exception error :" + message);
                throw new KDBizException(message);
            }
        }
        //记录原始数据类型，供反序列化使用
        if (dataT != null) {
            // Runs on both paths, recording for example ArrayList for a list payload, so
            // decryption can deserialize back to that class instead of Object.
            this.dataType = dataT.getClass();
        }
    }

    /**
     * 解密并反序列化
     */
    public T getDecryptData() {
        //不加密直接返回
        if (!isEncrypt || encryptSchemeId == null || encryptSchemeId == 0) {
            // The same three conditions as setEncryptData decide this branch, so an unencrypted
            // payload comes back unchanged.
            return this.data;
        }
        if (data == null) {
            return null;
        }
        try {
            // data.toString() gives back the ciphertext string stored by setEncryptData.
            JSONObject jsonObject = PermissionServiceHelper.decryptData(encryptSchemeId, data.toString());
            Boolean flag = jsonObject.getBoolean("success");
            if (!flag) {
                this.message = jsonObject.getString("description");
                log.error("HrEncryptApiResponse decryptData error :" + message);
                throw new KDBizException(message);
            }
            // The JSON is deserialized into dataType, which is the class recorded by
            // setEncryptData or Object.class from the constructors, and the result is cast to T
            // without a check.
            String dataStr = jsonObject.getString("data");
            //转换成原始数据类型
            return (T) SerializationUtils.fromJsonString(dataStr, dataType);
        } catch (Exception e) {
            // A decryption failure also marks the response failed before the message is rethrown.
            dealException(e, ResManager.loadKDString("解密失败，请联系管理员。", "HrEncryptMServiceUtils_2", "hrmp-hbp-common"));
            log.error("HrEncryptApiResponse decryptData exception error :" + message);
            throw new KDBizException(message);
        }
    }

    /**
     * Puts the response into a failed state; the fallback text is used only when the exception
     * carries no message.
     */
    private void dealException(Exception e, String errorMessage) {
        this.errorCode = ERROR;
        this.success = false;
        this.message = e.getMessage();
        if (HRStringUtils.isEmpty(message)) {
            message = errorMessage;
        }
    }

    /**
     * Built with the no-arg constructor, so encryption is off and the payload is stored as given;
     * errorCode ends as "success" and dataType becomes the payload's class.
     */
    public static <T> HrEncryptApiResponse<T> success(T data) {
        HrEncryptApiResponse<T> result = new HrEncryptApiResponse<T>();
        result.setSuccess(true);
        result.setEncryptData(data);
        result.setErrorCode(SUCCESS);
        return result;
    }

    /**
     * Empty success: success keeps its default true, while errorCode and data stay null.
     */
    public static <T> HrEncryptApiResponse<T> success() {
        return new HrEncryptApiResponse<T>();
    }

    /**
     * Delegates with the default "fail" code.
     */
    public static <T> HrEncryptApiResponse<T> fail(String msg) {
        return fail(msg, ERROR);
    }

    /**
     * setSuccess(false) first fills errorCode with "fail", then the explicit code replaces it,
     * even when that code is null.
     */
    public static <T> HrEncryptApiResponse<T> fail(String msg, String errorCode) {
        HrEncryptApiResponse<T> result = new HrEncryptApiResponse<T>();
        result.setSuccess(false);
        result.setMessage(msg);
        result.setErrorCode(errorCode);
        return result;
    }

    /**
     * The message is the raw exception message, and the code comes from getErrorCode.
     */
    public static <T> HrEncryptApiResponse<T> ex(Throwable ex) {
        HrEncryptApiResponse<T> result = new HrEncryptApiResponse<T>();
        result.setSuccess(false);
        result.setMessage(ex.getMessage());
        result.setErrorCode(getErrorCode(ex));
        return result;
    }

    /**
     * Business exceptions keep their own message; any other exception shows either the formatted
     * stack trace or a localized generic message, depending on showStackTrace.
     */
    public static <T> HrEncryptApiResponse<T> ex(Throwable ex, boolean showStackTrace) {
        HrEncryptApiResponse<T> result = new HrEncryptApiResponse<T>();
        result.setSuccess(false);
        if (ex instanceof KDBizException) {
            result.setMessage(ex.getMessage());
        } else {
            result.setMessage(showStackTrace ? ImportLogger.formatException(ex)
                : ResManager.loadKDString("系统异常，请联系管理员查日志分析。", "HrEncryptMServiceUtils_3", "hrmp-hbp-common"));
        }
        result.setErrorCode(getErrorCode(ex));
        return result;
    }

    /**
     * A KDException whose ErrorCode has a non-blank code returns that code; anything else,
     * including a KDException without a code, maps to "fail".
     */
    private static String getErrorCode(Throwable ex) {
        if (ex instanceof KDException) {
            ErrorCode errorCode = ((KDException) ex).getErrorCode();
            if (errorCode != null && StringUtils.isNotBlank(errorCode.getCode()))
                return errorCode.getCode();
            else
                return ERROR;
        } else {
            return ERROR;
        }
    }

    @Override
    public String toString() {
        // Shows data as stored, which is ciphertext while encrypted, and leaves dataType out.
        return "HrEncryptApiResponse{" +
            "cloudId='" + cloudId + '\'' +
            ", appId='" + appId + '\'' +
            ", serviceName='" + serviceName + '\'' +
            ", methodName='" + methodName + '\'' +
            ", encryptSchemeId=" + encryptSchemeId +
            ", isEncrypt=" + isEncrypt +
            ", success=" + success +
            ", data=" + data +
            ", message='" + message + '\'' +
            ", errorCode='" + errorCode + '\'' +
            '}';
    }
}
