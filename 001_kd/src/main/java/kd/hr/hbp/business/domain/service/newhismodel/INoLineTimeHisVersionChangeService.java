package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * 没有事务功能的历史模型相应处理逻辑
 *
 */
public interface INoLineTimeHisVersionChangeService {

    /**
     * 历史变更 必须在事务下进行
     * @return 响应结果
     */
    HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo hisVersionParamBo);

    /**
     * 无事务逻辑特定处理（保存、变更、无事务数据更改）
     */
    DynamicObject[] handleNoLineData(HisVersionParamBo hisVersionParamBo);

}
