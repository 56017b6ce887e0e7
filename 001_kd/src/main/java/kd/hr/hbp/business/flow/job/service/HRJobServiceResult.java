/*
 * Result of a flow job service run, built mostly through static factories that set the success
 * flag, the end flag and the mode together. fail gives success false and end true, synSuccess
 * gives end true and MODE_SYN, asynSuccess gives end false and MODE_ASYN, and asynEndSuccess gives
 * end true and MODE_ASYN.
 */
package kd.hr.hbp.business.flow.job.service;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import kd.hr.hbp.common.constants.flow.ServiceResultModeEnum;

public class HRJobServiceResult implements Serializable {
	private static final long serialVersionUID = 2873378566105194014L;

	/**
	 * 是否执行成功
	 */
	private boolean success;

	/**
	 * 是否结束，默认false
	 */
	private boolean isEnd;

	/**
	 * 节点作业ID
	 */
	private String flowJobId;
	/**
	 * 同步 or 异步
	 */
	private ServiceResultModeEnum serviceMode = ServiceResultModeEnum.MODE_SYN;

	/**
	 * 返回数据 返回的是entity的值，key是字段编码或者实体编码
	 */
	private Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);

	/**
	 * 返回码 约定 fail 执行失败,fail之外的情况全部成功执行，结束节点
	 */
	private String returnCode;

	/**
	 * 执行结果描述或消息
	 */
	private String message;

	/**
	 * Default return code for the success factories when the caller passes none.
	 */
	private static final String DEFAULT_SUCCESS_CODE = "success";
	/**
	 * Code given to the one-argument fail; the two-argument overload uses the caller's code
	 * instead.
	 */
	private static final String DEFAULT_ERROR_CODE = "fail";

	public String getFlowJobId() {
		return flowJobId;
	}

	public void setFlowJobId(String flowJobId) {
		this.flowJobId = flowJobId;
	}

	/**
	 * Only success, end, message and code are set here, so mode stays MODE_SYN and returnData
	 * keeps its empty map.
	 */
	public static HRJobServiceResult fail(String msg, String errorCode) {
		HRJobServiceResult result = new HRJobServiceResult();
		result.setSuccess(false);
		result.setEnd(true);
		result.setMessage(msg);
		result.setReturnCode(errorCode);
		return result;
	}

	public static HRJobServiceResult fail(String msg) {
		return fail(msg, HRJobServiceResult.DEFAULT_ERROR_CODE);
	}

	/**
	 * Passes a null map, which replaces the default empty map, so returnData is null on this
	 * result.
	 */
	public static HRJobServiceResult synSuccess() {
		return synSuccess(null);
	}

	public static HRJobServiceResult synSuccess(Map<String, Object> returnData) {
		return synSuccess(returnData, DEFAULT_SUCCESS_CODE);
	}

	/**
	 * returnCode is taken as given, so a caller can supply a custom code while success stays true.
	 */
	public static HRJobServiceResult synSuccess(Map<String, Object> returnData, String returnCode) {
		return success(returnData, returnCode, true, ServiceResultModeEnum.MODE_SYN);
	}

	/**
	 * Leaves end false, so the job is treated as still running;
	 * HRAbstractFlowJobService.afterExecute sees a non-null mode and keeps MODE_ASYN.
	 */
	public static HRJobServiceResult asynSuccess() {
		return asynSuccess(null);
	}

	public static HRJobServiceResult asynSuccess(Map<String, Object> returnData) {
		return asynSuccess(returnData, DEFAULT_SUCCESS_CODE);
	}

	public static HRJobServiceResult asynSuccess(Map<String, Object> returnData, String returnCode) {
		return success(returnData, returnCode, false, ServiceResultModeEnum.MODE_ASYN);
	}

	public static HRJobServiceResult asynEndSuccess() {
		return asynEndSuccess(null);
	}

	public static HRJobServiceResult asynEndSuccess(Map<String, Object> returnData) {
		return asynEndSuccess(returnData, DEFAULT_SUCCESS_CODE);
	}

	/**
	 * For an asynchronous job that has already finished: end is true but the mode is still
	 * MODE_ASYN.
	 */
	public static HRJobServiceResult asynEndSuccess(Map<String, Object> returnData, String returnCode) {
		return success(returnData, returnCode, true, ServiceResultModeEnum.MODE_ASYN);
	}

	/**
	 * Shared by every success factory; message is not set and stays null.
	 */
	private static HRJobServiceResult success(Map<String, Object> returnData, String returnCode, boolean isEnd,
											  ServiceResultModeEnum serviceMode) {
		HRJobServiceResult result = new HRJobServiceResult();
		result.setSuccess(true);
		result.setEnd(isEnd);
		result.setReturnData(returnData);
		result.setReturnCode(returnCode);
		result.setServiceMode(serviceMode);
		return result;
	}


	public Map<String, Object> getReturnData() {
		return returnData;
	}

	public void setReturnData(Map<String, Object> returnData) {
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

	public ServiceResultModeEnum getServiceMode() {
		return serviceMode;
	}

	public void setServiceMode(ServiceResultModeEnum serviceMode) {
		this.serviceMode = serviceMode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void setEnd(boolean end) {
		isEnd = end;
	}


}
