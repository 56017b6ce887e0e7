package kd.hr.hbp.business.extpoint.permission.dyna;

import java.util.Map;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态权限规则匹配插件扩展点
 *
 */
@SdkPlugin(name = "动态权限规则匹配扩展")
@SdkPublic
public interface IPermRuleMatchPlugin {

    /**
     * 规则匹配扩展
     *
     * @param ruleMatchBO 参数
     * @return key:动态权限规则id；value:规则过滤结果，Key:业务数据行id；Value:规则返回bo
     */
    Map<Long, Map<Long, RuleMatchResponseBO>> matchRule(RuleMatchBO ruleMatchBO);

}
