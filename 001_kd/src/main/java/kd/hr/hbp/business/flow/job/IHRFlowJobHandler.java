/*
 * Declares the hooks a flow job handler implements: setJob hands it the job record and request
 * context, beforeExecute and execute take an HRFlowJobRequest, afterExecute takes an
 * HRFlowJobResponse and returns one, and query fetches an asynchronous result.
 */
package kd.hr.hbp.business.flow.job;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public interface IHRFlowJobHandler {
	void setJob(final DynamicObject job, RequestContext rc);

	/**
	 * 前置方法
	 */
	void beforeExecute(final HRFlowJobRequest flowJobRequest) throws KDException;

	/**
	 * 独立执行 接口，提供第三方业务外部调用的方法
	 */
	HRFlowJobResponse execute(final HRFlowJobRequest flowJobRequest) throws KDException;

	/**
	 * 后置方法
	 */
	HRFlowJobResponse afterExecute(HRFlowJobResponse flowJobResponse) throws KDException;

	/**
	 * 主动查询异步执行的结果
	 * @return HRFlowJobResponse
	 */
	HRFlowJobResponse query(final HRFlowJobRequest flowJobRequest) throws KDException;
}
