package kd.hr.hbp.business.service.perm.dyna.condhandler;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.FixedDimValue;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态条件解析分发器接口
 */
@SdkPublic
public interface IDynaCondParser {

    /**
     * 解析逻辑
     * @param serviceID      业务对象
     * @param entityId       业务实体ID
     * @param inputParamsMap 输入的参数
     */
    List<FixedDimValue> parseDynaCond(String serviceID, Long entityId, Map<String, Object> inputParamsMap);
}
