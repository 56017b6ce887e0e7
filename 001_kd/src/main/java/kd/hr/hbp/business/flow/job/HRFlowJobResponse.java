/*
 * Holds what a flow job handler hands back: job status, returned entity values, a return code, a
 * message and whether the result is synchronous or asynchronous. Status starts at STATUS_DEFAULT
 * and mode at MODE_SYN, and the static fail and empty factories build failed responses.
 */
package kd.hr.hbp.business.flow.job;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;
import kd.hr.hbp.common.constants.flow.ServiceResultModeEnum;

public class HRFlowJobResponse implements Serializable {
	private static final long serialVersionUID = 2873378566105194014L;
	/**
	 * 作业状态
	 */
	private FlowJobStatusEnum jobStatus = FlowJobStatusEnum.STATUS_DEFAULT;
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
	 * 同步 or 异步
	 */
	private ServiceResultModeEnum serviceMode = ServiceResultModeEnum.MODE_SYN;

	private static final String DEFAULT_SUCCESS_CODE ="success";

	private static final String DEFAULT_ERROR_CODE = "fail";

	public HRFlowJobResponse(){}

	/**
	 * Leaves jobStatus at STATUS_DEFAULT, so callers who need a run status must set it afterwards;
	 * returnData is stored as given, null included.
	 */
	public HRFlowJobResponse(Map<String, Object> returnData, String returnCode, String message,
							 ServiceResultModeEnum serviceMode){
		this.returnData = returnData;
		this.returnCode = returnCode;
		this.message = message;
		this.serviceMode = serviceMode;
	}

	public FlowJobStatusEnum getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(FlowJobStatusEnum jobStatus) {
		this.jobStatus = jobStatus;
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

	/**
	 * Marks the run failed with return code fail and sets returnData to null, so anyone reading
	 * getReturnData on a failed response must handle null.
	 */
	public static HRFlowJobResponse fail(String errorMsg, ServiceResultModeEnum serviceMode){
		HRFlowJobResponse response = new HRFlowJobResponse();
		response.setJobStatus(FlowJobStatusEnum.STATUS_RUN_FAIL);
		response.setMessage(errorMsg);
		response.setReturnCode(DEFAULT_ERROR_CODE);
		response.setReturnData(null);
		response.setServiceMode(serviceMode);
		return response;
	}

	/**
	 * Shorthand for a synchronous failure whose message is the localized resource
	 * HRFlowJobResponse_0, used when a handler produced no result.
	 */
	public static HRFlowJobResponse empty(){
		return HRFlowJobResponse.fail(ResManager.loadKDString("执行失败，返回结果为空", "HRFlowJobResponse_0",
				"hrmp-hbp-business"), ServiceResultModeEnum.MODE_SYN);
	}
}
