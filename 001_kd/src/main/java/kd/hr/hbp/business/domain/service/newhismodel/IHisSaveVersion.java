package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 生效和待生效变更
 *
 */
public interface IHisSaveVersion {

    /**
     * 保存临时版本对数据产生的变更
     * @param hisVersionParamBo 参数
     * @param transactionStatus
     */
    void saveTempVersion(HisVersionParamBo hisVersionParamBo,HRBaseServiceHelper transactionStatus);

    /**
     * 保存生效版本
     * @param hisVersionParamBo 变更参数
     * @param hisTransBo 事务参数
     * @param transactionStatus 提交事务参数
     * @param setOldDate 是否需要重算数据状态
     * @return 修改完的数据
     */
    DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo, HisTransBo hisTransBo, HRBaseServiceHelper transactionStatus, boolean setOldDate);
}
