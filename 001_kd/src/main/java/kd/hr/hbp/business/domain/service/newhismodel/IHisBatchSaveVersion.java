/*
 * Contract for saving effective versions in batch: a HisVersionParamListBo goes in and the result
 * comes back as a HisResponse carrying BatchVersionChangeRespData.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;

public interface IHisBatchSaveVersion {

    /**
     * 单据批量生效数据
     * @return
     */
    HisResponse<BatchVersionChangeRespData> batchSaveEffVersion(HisVersionParamListBo hisVersionParamListBo);
}
