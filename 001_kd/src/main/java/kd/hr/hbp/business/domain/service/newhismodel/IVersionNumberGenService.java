/*
 * Produces a version number for the passed HisVersionNumberBo; the method returns void, so the
 * outcome is not a return value.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisVersionNumberBo;

/**
 * 获取并生成版本号的服务
 *
 */
public interface IVersionNumberGenService {

    void getVersionNumber(HisVersionNumberBo hisVersionNumberBo);
}
