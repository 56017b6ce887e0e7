/*
 * Carries the input for a dynamic-permission rule-matching extension: condition strings and
 * business data rows keyed by rule id, plus rule parameter objects keyed by parameter code. It
 * only stores and returns the maps handed to its setters, so all three stay null until set.
 */
package kd.hr.hbp.business.extpoint.permission.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleMatchBO {

    //key:动态权限规则id；value:调用动态权限规则接口传入的conditionMap
    private Map<Long, String> conditionMap;
    //key:规则参数编码；value:规则参数动态对象值
    private Map<String, DynamicObject> ruleParamMap;
    //key:动态权限规则id；value:业务数据
    private Map<Long, List<Map<String, Object>>> bizDataMap;

    public Map<Long, String> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<Long, String> conditionMap) {
        this.conditionMap = conditionMap;
    }

    public Map<String, DynamicObject> getRuleParamMap() {
        return ruleParamMap;
    }

    public void setRuleParamMap(Map<String, DynamicObject> ruleParamMap) {
        this.ruleParamMap = ruleParamMap;
    }

    public Map<Long, List<Map<String, Object>>> getBizDataMap() {
        return bizDataMap;
    }

    public void setBizDataMap(Map<Long, List<Map<String, Object>>> bizDataMap) {
        this.bizDataMap = bizDataMap;
    }
}
