/*
 * Operations for revising saved history versions: reviseVersion maps a parameter object to result
 * data, and the other two fetch or check a revise-record string for an entity.
 */
package kd.hr.hbp.business.domain.service.newhismodel.hisversion;

import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;

/**
 * 版本回改
 */
public interface IHisVersionReviseService {
    HisVersionReviseReturnDataBo reviseVersion(HisVersionReviseParamBo hisVersionReviseParamBo);

    String getReviseRecord(String entityNumber,Long id,String correctMode);

    boolean isExistReviseRecord(String entityNumber, String reviseRecord);
}
