package kd.hr.hbp.business.extpoint.privacy;

import java.util.Map;

/**
 * 隐私签署列表扩展接口
 */
public interface IHRCSPrivacyExtService {

    /**
     * 隐私签署列表扩展
     *
     * @param map 扩展参数
     * @return 扩展结果
     */
    Map<String, Object> getPrivacySigningListExt(Map<String, Object> map);
}
