/*
 * Single operation that updates version effective dates from a HisVersionParamBo, declared to
 * throw KDBizException.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

/**
 * 更新版本生效日期逻辑
 */
public interface IUpdateVersionDateService {

    void updateVersionEffectDate(HisVersionParamBo hisVersionParamBo) throws KDBizException;


}
