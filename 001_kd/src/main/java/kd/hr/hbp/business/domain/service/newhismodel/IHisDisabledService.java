/*
 * Single call that disables or enables business objects described by a HisEnableParamBo.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

/**
 * 禁用启用服务
 *
 */
public interface IHisDisabledService {
    void disableOrEnableBo(HisEnableParamBo hisEnableParamBo);

}
