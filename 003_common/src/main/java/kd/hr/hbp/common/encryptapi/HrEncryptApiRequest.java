/*
 * Carries the target of a remote call (cloud, app, service, method) together with its argument,
 * which is serialized to JSON and encrypted through PermissionServiceHelper when an encryption
 * scheme is active. The four-argument constructor reads the group-level system parameter through
 * HrEncryptMServiceUtils and switches encryption on when that yields a non-zero scheme id. The
 * no-arg constructor leaves encryption off. Callers set the payload with setEncryptData and send
 * the object through HrEncryptMServiceUtils.invokeEncryptService. The receiver restores the
 * payload with getDecryptData, which must use the same scheme id that encrypted it.
 */
package kd.hr.hbp.common.encryptapi;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Serializable so the whole request can travel as the single argument of a dispatched service
 * call.
 */
public class HrEncryptApiRequest implements Serializable {

    private static final Log log = LogFactory.getLog(HrEncryptApiRequest.class);

    private static final long serialVersionUID = 5717912452255677480L;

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
    //调用参数
    private Object data;

    /**
     * Leaves encryption off and every field null, and nothing but the four-argument constructor
     * can switch isEncrypt on, so with this constructor setEncryptData always stores the object as
     * given.
     */
    public HrEncryptApiRequest() {
    }


    public HrEncryptApiRequest(String cloudId, String appId, String serviceName, String methodName) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
        // Runs after the routing fields are assigned, and only here, so the system parameter is
        // read once per request built this way.
        initEncryptInfo();
    }

    private void initEncryptInfo() {
        //如果从系统启动参数中获取到了加密方案 则需要加密
        Long systemParamSchemeId = HrEncryptMServiceUtils.getSchemeIdFromSystemParam();
        // A result of 0 means the parameter is off or missing; the Long is unboxed for the
        // comparison, so any non-zero id, for example 1001, becomes encryptSchemeId and turns
        // encryption on.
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

    /**
     * Reports the flag set by initEncryptInfo; the response constructor copies it so the answer
     * uses the request's encryption state.
     */
    public Boolean getEncrypt() {
        return isEncrypt;
    }

    /**
     * 序列化并加密
     *
     * @param dataObj
     */
    public void setEncryptData(Object dataObj) {
        //不加密直接赋值
        if (!isEncrypt || encryptSchemeId == null || encryptSchemeId == 0) {
            // A null or zero scheme id counts as no encryption even when the flag is true, so the
            // object is kept without serializing it.
            this.data = dataObj;
            return;
        }
        // With encryption on, a null argument returns without touching data, so any earlier
        // payload stays in place.
        if (dataObj == null) {
            return;
        }
        try {
            //序列化成JSON拿String
            String dataStr = SerializationUtils.toJsonString(dataObj);
            // The helper answers with a JSON envelope: a success flag, a description on failure,
            // and the ciphertext string under data.
            JSONObject jsonObject = PermissionServiceHelper.encryptData(encryptSchemeId, dataStr);
            Boolean flag = jsonObject.getBoolean("success");
            if (!flag) {
                String message = jsonObject.getString("description");
                log.error("HrEncryptApiRequest encryptData error :" + message);
                throw new KDBizException(message);
            }
            // From here data holds the encrypted string instead of the original object, until
            // getDecryptData reverses it.
            this.data = jsonObject.getString("data");
        } catch (Exception e) {
            // Any failure, including the KDBizException thrown just above, is caught here, logged
            // and rethrown as a new KDBizException that carries only the message.
            String message = e.getMessage();
            log.error("HrEncryptApiRequest encryptData exception error :" + message);
            throw new KDBizException(message);
        }
    }

    /**
     * 解密并反序列化
     */
    public Object getDecryptData() {
        //不加密直接返回
        if (!isEncrypt || encryptSchemeId == null || encryptSchemeId == 0) {
            // The same three conditions as setEncryptData decide this branch, so a payload stored
            // unencrypted is returned unchanged.
            return this.data;
        }
        if (data == null) {
            return null;
        }
        try {
            // data.toString() gives back the ciphertext string that setEncryptData stored.
            JSONObject jsonObject = PermissionServiceHelper.decryptData(encryptSchemeId, data.toString());
            Boolean flag = jsonObject.getBoolean("success");
            if (!flag) {
                String message = jsonObject.getString("description");
                log.error("HrEncryptApiRequest decryptData error :" + message);
                throw new KDBizException(message);
            }
            // The request keeps no record of the payload's class, so the decrypted JSON is rebuilt
            // with Object.class as the target type, unlike the response, which uses its dataType.
            String dataStr = jsonObject.getString("data");
            //转换成Object
            return SerializationUtils.fromJsonString(dataStr, Object.class);
        } catch (Exception e) {
            String message = e.getMessage();
            log.error("HrEncryptApiRequest decryptData exception error :" + message);
            throw new KDBizException(message);
        }
    }

    @Override
    public String toString() {
        // Prints data as stored, which is ciphertext while encryption is on.
        return "HrEncryptApiRequest{" +
                "cloudId='" + cloudId + '\'' +
                ", appId='" + appId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", encryptSchemeId=" + encryptSchemeId +
                ", isEncrypt=" + isEncrypt +
                ", data=" + data +
                '}';
    }
}
