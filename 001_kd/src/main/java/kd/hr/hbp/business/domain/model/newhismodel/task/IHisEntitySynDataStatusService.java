package kd.hr.hbp.business.domain.model.newhismodel.task;

import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusResultBo;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * description: 校验各业务模型数据状态服务
 */
public interface IHisEntitySynDataStatusService {
    /**
     * 校验数据状态
     */
    HrApiResponse<HisEntitySyncStatusResultBo> validate(HisEntitySyncStatusParamBo hisEntitySyncStatusParamBo);
}
