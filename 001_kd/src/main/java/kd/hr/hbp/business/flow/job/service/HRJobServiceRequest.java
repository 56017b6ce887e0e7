/*
 * Carries one call into a flow job service: the engine's root flow id, the job id, the job
 * instance meta number, and business parameters in a map that starts empty.
 */
package kd.hr.hbp.business.flow.job.service;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

public class HRJobServiceRequest implements Serializable {
	private static final long serialVersionUID = 2873378566105194014L;
	/**
	 * 流程引擎生成的rootFlow
	 */
	private String rootFlowId;
	/**
	 * 作业ID
	 */
	private String jobId;
	/**
	 * 元作业实体编码
	 */
	private String jobInsMetaNumber;
	/**
	 * 需要传递的业务参数
	 */
	private Map<String, Object> requestData = Maps.newHashMapWithExpectedSize(16);

	public String getRootFlowId() {
		return rootFlowId;
	}

	public void setRootFlowId(String rootFlowId) {
		this.rootFlowId = rootFlowId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobInsMetaNumber() {
		return jobInsMetaNumber;
	}

	public void setJobInsMetaNumber(String jobInsMetaNumber) {
		this.jobInsMetaNumber = jobInsMetaNumber;
	}

	public Map<String, Object> getRequestData() {
		return requestData;
	}

	/**
	 * Unlike HRFlowJobRequest, a null here replaces the map, so getRequestData may then return
	 * null.
	 */
	public void setRequestData(Map<String, Object> requestData) {
		this.requestData = requestData;
	}
}
