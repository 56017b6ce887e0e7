/*
 * Records the outcome of calculating one paramId: a success flag, an error message with optional
 * stack-trace text, and the formula logs in insertion order.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import kd.hr.hbp.business.service.formula.cal.template.FormulaLog;

/**
 * 计算结果记录VO
 */
public class CalRecordVO implements Serializable {

	private static final long serialVersionUID = 8915073438642671412L;

	/**
	 * 计算参数Id
	 */
	private String paramId;

	/**
	 * 是否成功标志
	 */
	private boolean isSuccess = true;

	/**
	 * 错误信息
	 */
	private String errorMsg;

	/**
	 * 系统错误时，详细堆栈信息
	 */
	private String errorTraceInfo;

	/**
	 * 计算结束后，引擎将日志内容按序填入
	 */
	protected Map<String, FormulaLog> resultLog = Maps.newLinkedHashMapWithExpectedSize(16);

	public String getParamId() {
		return paramId;
	}

	public void setParamId(String paramId) {
		this.paramId = paramId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * isSuccess starts true, so a record reports success until setSuccess(false) is called.
	 * errorMsg is neither cleared nor checked against the flag.
	 */
	public void setSuccess(boolean success) {
		isSuccess = success;
	}

	public String getErrorTraceInfo() {
		return errorTraceInfo;
	}

	public void setErrorTraceInfo(String errorTraceInfo) {
		this.errorTraceInfo = errorTraceInfo;
	}

	public Map<String, FormulaLog> getResultLog() {
		return resultLog;
	}

	/**
	 * There is no null guard, unlike the setters of CalAllParamVO, so after setResultLog(null)
	 * getResultLog returns null. A given map is kept by reference.
	 */
	public void setResultLog(Map<String, FormulaLog> resultLog) {
		this.resultLog = resultLog;
	}

	@Override
	public String toString() {
		return "CalRecordVO{" + "paramId='" + paramId + '\'' + ", isSuccess=" + isSuccess + ", errorMsg='" + errorMsg
				+ '\'' + ", errorTraceInfo='" + errorTraceInfo + '\'' + ", resultLog=" + resultLog + '}';
	}
}
