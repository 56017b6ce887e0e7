/*
 * Validation contract around version changes: checks temporary versions and processes them within
 * the given helper, checks effective versions before a change, and validates an array of old
 * objects being updated on save.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校验
 *
 */
public interface IHisValidateService {

    /**
     * 校验变更前临时版本并进行处理
     * @param hisVersionParamBo 参数
     * @param transactionStatus 当前事务
     */
    void validateAndProcessTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper transactionStatus);

    /**
     * 校验变更前生效版本
     * @param hisVersionParamBo
     */
    void validateEffVersion(HisVersionParamBo hisVersionParamBo);

    void saveValidate(DynamicObject[] updateOldObjArray);
}
