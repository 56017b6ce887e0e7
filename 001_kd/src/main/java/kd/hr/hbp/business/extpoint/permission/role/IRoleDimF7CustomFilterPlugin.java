package kd.hr.hbp.business.extpoint.permission.role;

import java.util.Map;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * Extension point for restricting role dimension scope choices. It covers base data dimensions
 * through the F7 event, enum dimensions through the returned value set, and the unlimited-range
 * checkbox. The passed arguments are callback inputs that must not be modified.
 */
@SdkPlugin(name = "角色维度范围自定义过滤埋点")
@SdkPublic
public interface IRoleDimF7CustomFilterPlugin {
    /**
     * 维度F7过滤控制
     * 回调参数：不允许更改
     * @param beforeF7SelectEvent F7选择前事件
     * @param dimNumber 维度编码
     * @param entityNumber 实体编码
     */
    void addBDDimCustomFilters(BeforeF7SelectEvent beforeF7SelectEvent, String dimNumber,
        String entityNumber);

    /**
     * 作用于enum类型维度
     * 回调参数：不允许更改
     * @param dimNumber 维度编码
     * @param entityNumber 实体编码
     * @param enumMap    enumMap
     * @return 过滤的值集
     */
    Map<String, String> addEnumDimCustomFilters(String dimNumber, String entityNumber,
        Map<String, String> enumMap);

    /**
     * 作用于基础资料类型维度,是否可以修改不限范围checkBox的值
     * 回调参数：不允许更改
     * @param dimNumber 维度编码
     * @param entityNumber 实体编码
     * @param changeFlag    当前是否可修改
     * @return TRUE=可以修改不限范围的值 /FALSE=不可以修改不限范围的值
     */
    boolean enableNotLimitCheckBox(String dimNumber, String entityNumber, final boolean changeFlag);

}
