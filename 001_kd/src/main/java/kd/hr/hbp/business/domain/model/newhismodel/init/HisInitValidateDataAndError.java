/*
 * Carries the validation-stage output of model initialization: a base validation message,
 * DynamicObject rows grouped by BoInitGroupKey, and error-message lists keyed by a Long object id.
 * Fields are plain references with no defaults and no copying. An unset map reads back as null,
 * and a map passed to a setter stays shared with the caller.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.BoInitGroupKey;

/**
 * description: 【业务模型初始化】 验证 响应数据
 */
public class HisInitValidateDataAndError {
    /**
     * 基础校验错误响应
     */
    private String baseValidateResult;
    /**
     * 待落库的数据
     */
    private Map<BoInitGroupKey, List<DynamicObject>> data;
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

    public Map<BoInitGroupKey, List<DynamicObject>> getData() {
        return data;
    }

    public void setData(Map<BoInitGroupKey, List<DynamicObject>> data) {
        this.data = data;
    }

    /**
     * Errors and data live in separate maps, and nothing in this class checks them against each
     * other, so an id can have errors while its group still appears in getData.
     */
    public Map<Long, List<String>> getErrorMessageListMap() {
        return errorMessageListMap;
    }

    public void setErrorMessageListMap(Map<Long, List<String>> errorMessageListMap) {
        this.errorMessageListMap = errorMessageListMap;
    }
}
