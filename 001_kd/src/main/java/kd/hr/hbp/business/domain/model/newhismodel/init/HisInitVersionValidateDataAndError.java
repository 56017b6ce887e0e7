/*
 * Holds the result of the version confirm-and-adjust validation step: a base message, pending rows
 * per group, rows per group that already passed, per-object error lists, and one current-version
 * DynamicObject per group. Three maps share BoInitGroupKey as their key, so one key looks up a
 * group's pending rows, validated rows and current version. The error map is keyed by a Long id
 * instead. Nothing is copied or defaulted, and each getter returns the reference last set, or
 * null.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.BoInitGroupKey;

/**
 * description: 【业务模型初始化】 确认与调整版本 响应数据
 */
public class HisInitVersionValidateDataAndError {
    /**
     * 基础校验错误响应
     */
    private String baseValidateResult;
    /**
     * 待落库的数据
     */
    private Map<BoInitGroupKey, List<DynamicObject>> data;

    /**
     * 已经校验成功的数据信息
     */
    Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData;

    /**
     * 校验错误信息
     * key 业务模型对象ID
     * value 错误信息列表
     */
    private Map<Long, List<String>> errorMessageListMap;

    /**
     * 各分组对应的当前版本对象
     */
    private Map<BoInitGroupKey, DynamicObject> mapCurrentVersion;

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

    public Map<Long, List<String>> getErrorMessageListMap() {
        return errorMessageListMap;
    }

    public void setErrorMessageListMap(Map<Long, List<String>> errorMessageListMap) {
        this.errorMessageListMap = errorMessageListMap;
    }

    /**
     * A Map keeps one value per key, so each group has at most one current-version object, and
     * putting a second one for the same key replaces the first.
     */
    public Map<BoInitGroupKey, DynamicObject> getMapCurrentVersion() {
        return mapCurrentVersion;
    }

    public void setMapCurrentVersion(Map<BoInitGroupKey, DynamicObject> mapCurrentVersion) {
        this.mapCurrentVersion = mapCurrentVersion;
    }

    /**
     * correctBoGroupData has package access, unlike the private fields, so classes in this package
     * can read or replace it directly without going through this getter or its setter.
     */
    public Map<BoInitGroupKey, List<DynamicObject>> getCorrectBoGroupData() {
        return correctBoGroupData;
    }

    public void setCorrectBoGroupData(Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData) {
        this.correctBoGroupData = correctBoGroupData;
    }
}
