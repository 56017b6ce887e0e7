package kd.hr.hbp.business.domain.service.newhismodel.personal;

import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;

/**
 * 异动个人数据服务
 */
public interface IHisPersonalDataService {
    /**
     * 异动个人数据--批量计算并生成异动个人数据
     */
    void batchCalcPersonalData(HisCalcPersonalDataBo calcPersonalDataBo);

}
