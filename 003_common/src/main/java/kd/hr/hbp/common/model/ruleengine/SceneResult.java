/*
 * Top-level result of a rule-engine scene call. It holds the response code, description and error
 * message, the start time (a string), the execution cost in milliseconds, a serial number, and the
 * list of PolicyResult. RuleEngineResponseUtils builds one from a response map, then appends
 * policies to the list returned by getPolicyResults. The list starts empty through Guava with
 * capacity 16. executeCostTime is a Long and defaults to null, but the converter always sets it,
 * to 0 when the response lacks it.
 */
package kd.hr.hbp.common.model.ruleengine;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * 场景执行结果
 */
public class SceneResult implements Serializable {
    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    private static final long serialVersionUID = -813780200226242260L;

    /**
     * 响应码
     */
    private String responseCode;
    /**
     * 响应消息
     */
    private String responseDesc;
    /**
     * 报错提示信息
     */
    private String errorMsg;

    /**
     * 执行起始时间
     */
    private String executeStartTime;

    /**
     * 执行耗时（毫秒）
     */
    private Long executeCostTime;

    /**
     * 执行流水
     */
    private String serialNumber;

    /**
     * 方案执行结果
     */
    private List<PolicyResult> policyResults = Lists.newArrayListWithCapacity(16);

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }

    public void setResponseDesc(String responseDesc) {
        this.responseDesc = responseDesc;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getExecuteStartTime() {
        return executeStartTime;
    }

    public void setExecuteStartTime(String executeStartTime) {
        this.executeStartTime = executeStartTime;
    }

    public Long getExecuteCostTime() {
        return executeCostTime;
    }

    public void setExecuteCostTime(Long executeCostTime) {
        this.executeCostTime = executeCostTime;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the live list; the converter adds PolicyResult entries to it directly.
     */
    public List<PolicyResult> getPolicyResults() {
        return policyResults;
    }

    public void setPolicyResults(List<PolicyResult> policyResults) {
        this.policyResults = policyResults;
    }

    @Override
    public String toString() {
        // Lists every field except serialNumber; policies print through PolicyResult.toString.
        return "SceneResult{" +
                "responseCode='" + responseCode + '\'' +
                ", responseDesc='" + responseDesc + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", executeStartTime='" + executeStartTime + '\'' +
                ", executeCostTime=" + executeCostTime +
                ", policyResults=" + policyResults +
                '}';
    }
}
