package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;

/**
 * 新的历史模型相关主数据操作服务
 */
public interface IHisModelEventService {

    /**
     * 撤销事务数据
     * @param hisTransRevocationListBo 撤销参数对象
     */
    void revocationEvent(HisTransRevocationListBo hisTransRevocationListBo);

    /**
     * 新建事务
     * @param transBo 参数
     */
    void saveEvent(HisTransBo transBo);
}
