/*
 * Declares the flow job service hooks. HRAbstractFlowJobService.executeService calls
 * beforeExecute, execute and afterExecute in that order, and query is left for callers checking an
 * asynchronous result.
 */
package kd.hr.hbp.business.flow.job.service;

import kd.bos.exception.KDException;

public interface IHRFlowJobService {
	/**
	 * 前置方法
	 */
	void beforeExecute(final HRJobServiceRequest flowJobRequest) throws KDException;

	/**
	 * 独立执行 接口，提供第三方业务外部调用的方法
	 */
	HRJobServiceResult execute(final HRJobServiceRequest flowJobRequest) throws KDException;

	/**
	 * 后置方法
	 */
	HRJobServiceResult afterExecute(HRJobServiceResult flowJobResponse) throws KDException;

	/**
	 * 主动查询异步执行的结果
	 * @return HRJobServiceResult
	 */
	HRJobServiceResult query(final HRJobServiceRequest flowJobRequest) throws KDException;
}
