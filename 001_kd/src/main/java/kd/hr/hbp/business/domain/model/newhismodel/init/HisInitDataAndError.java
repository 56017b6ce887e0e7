/*
 * Bundles the outcome of a model-initialization run: a base validation message, per-group results
 * keyed by BoInitGroupKey, and per-object error-message lists keyed by a Long id. Every field
 * starts null until its setter runs. The getters hand back the stored reference itself, so a
 * caller that changes a returned map also changes this object's state.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.BoInitGroupKey;

/**
 * description: 【业务模型初始化】 响应数据
 */
public class HisInitDataAndError {
    /**
     * 基础校验错误响应
     */
    private String baseValidateResult;
    /**
     * 待落库的数据
     */
    private Map<BoInitGroupKey, HisInitBoApiResult> data;
    /**
     * 校验错误信息
     * key 业务模型对象ID
     * value 错误信息列表
     */
    private Map<Long, List<String>> errorMessageListMap;

    public String getBaseValidateResult() {
        return baseValidateResult;
    }

    public void setBaseValidateResult(String baseValidateResult) {
        this.baseValidateResult = baseValidateResult;
    }

    /**
     * Returns null if setData was never called, so iterating the result needs a null check first.
     */
    public Map<BoInitGroupKey, HisInitBoApiResult> getData() {
        return data;
    }

    public void setData(Map<BoInitGroupKey, HisInitBoApiResult> data) {
        this.data = data;
    }

    public Map<Long, List<String>> getErrorMessageListMap() {
        return errorMessageListMap;
    }

    public void setErrorMessageListMap(Map<Long, List<String>> errorMessageListMap) {
        this.errorMessageListMap = errorMessageListMap;
    }
}
