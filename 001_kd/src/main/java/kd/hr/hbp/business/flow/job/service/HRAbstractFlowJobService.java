package kd.hr.hbp.business.flow.job.service;

import kd.bos.exception.KDException;
import kd.hr.hbp.common.constants.flow.ServiceResultModeEnum;

/**
 * Runs beforeExecute, execute, then afterExecute in that order; afterExecute overwrites the
 * result's serviceMode with this service's mode, which is always synchronous here.
 */
public abstract class HRAbstractFlowJobService implements IHRFlowJobService {
	private ServiceResultModeEnum serviceMode = ServiceResultModeEnum.MODE_SYN;
	public HRJobServiceResult executeService(HRJobServiceRequest request) throws KDException {
		beforeExecute(request);
		HRJobServiceResult result = this.execute(request);
		return this.afterExecute(result);
	}

	@Override
	public HRJobServiceResult afterExecute(HRJobServiceResult result) throws KDException {
		// This replaces any mode set by asynSuccess, so a subclass reporting asynchronous work
		// must override afterExecute; a null result from execute throws here.
		result.setServiceMode(serviceMode);
		return result;
	}
}
