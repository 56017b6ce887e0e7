/*
 * Carries one call into a flow job handler: the action type, the node job entry id, and the
 * business parameters in a map that starts as an empty hash map.
 */
package kd.hr.hbp.business.flow.job;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class HRFlowJobRequest implements Serializable {
	private static final long serialVersionUID = 2873378566105194014L;
	/**
	 * 调用接口类型
	 */
	private String jobActionType;
	/**
	 * 节点作业ID
	 */
	private Long flowJobEntryId;
	/**
	 * 需要传递的业务参数
	 */
	private Map<String, Object> requestData = Maps.newHashMapWithExpectedSize(16);

	public String getJobActionType() {
		return jobActionType;
	}

	public void setJobActionType(String jobActionType) {
		this.jobActionType = jobActionType;
	}

	public Long getFlowJobEntryId() {
		return flowJobEntryId;
	}

	public void setFlowJobEntryId(Long flowJobEntryId) {
		this.flowJobEntryId = flowJobEntryId;
	}

	public Map<String, Object> getRequestData() {
		return requestData;
	}

	public void setRequestData(Map<String, Object> requestData) {
		// A null map is ignored, so the current map stays in place and getRequestData does not
		// return null through this setter.
		if(Objects.isNull(requestData)){
			return;
		}
		this.requestData = requestData;
	}
}
