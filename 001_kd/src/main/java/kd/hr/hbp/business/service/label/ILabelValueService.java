package kd.hr.hbp.business.service.label;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在使用标签中开发动态字段，需要动态计算标签值时，获取需要实现这个接口
 *
 */
public interface ILabelValueService {

    // 返回动态字段的值，PK + 动态字段值
    Map<Object, String> getLabelValues(String billFormId, DynamicObject labelRuleObj, DynamicObject hisLabelValue, List<Object> needFilterPKList);


}
