package kd.hr.hbp.common.hies;

import kd.hr.hbp.common.model.hies.HRHiesVersionResp;

/**
 * 获取人员信息轻量化版本号服务
 */
public interface IHRHiesVersionService {

    /**
     * 获取轻量化最新版本号
     *
     * @return 轻量化版本号信息
     */
    HRHiesVersionResp getVersion();


}
