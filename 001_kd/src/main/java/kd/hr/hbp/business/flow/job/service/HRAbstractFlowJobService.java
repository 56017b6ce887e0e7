package kd.hr.hbp.business.flow.job.service;

import kd.bos.exception.KDException;
import kd.hr.hbp.common.constants.flow.ServiceResultModeEnum;

/**
 * Runs beforeExecute, execute, then afterExecute in that order; afterExecute fills in this
 * service's mode (synchronous) only where the result carries none.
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
		// A mode set by asynSuccess is kept; a null result from execute throws here.
		if (result.getServiceMode() == null) {
			result.setServiceMode(serviceMode);
		}
		return result;
	}
}
