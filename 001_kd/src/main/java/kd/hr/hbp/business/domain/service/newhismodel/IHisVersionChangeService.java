package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * 历史模型相应处理逻辑
 *
 */
public interface IHisVersionChangeService {

    /**
     * 处理变更或者保存所涉及到的待生效版本
     * @param hisVersionParamBo
     */
    void saveTempVersion(HisVersionParamBo hisVersionParamBo);

    /**
     * 处理变更所涉及到的当前生效或失效版本
     * @param hisVersionParamBo 参数
     * @return 变更完的数据
     */
    DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo);

    /**
     * 历史变更 必须在事务下进行
     * @return 响应结果
     */
    HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo);

}
