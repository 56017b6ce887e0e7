/*
 * Single call that discards personal data described by a HisDiscardBo.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisDiscardBo;

public interface IHisDiscardService {
	void discardPersonalData(HisDiscardBo discardBo);
}
