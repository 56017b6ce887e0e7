package kd.hr.hbp.business.service.label;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在使用标签中开发的状态机等功能，开启判定标签值时，需要对符合状态的数据范围进行过滤。调用过滤的服务需要实现这个接口
 *
 */
public interface ILabelRuleService {

    // 进行规则过滤，返回过滤后的PK List
    List<Object> findMatchPks(String billFormId, DynamicObject labelRuleObj, DynamicObject hisLabelValue, List<Object> needFilterPKList);

}
