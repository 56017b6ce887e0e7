/*
 * Extension point for narrowing dynamic-permission parameter rule values: one method maps
 * parameter codes to F7 query filters, the other maps parameter codes to the allowed enum values,
 * and neither has a default.
 */
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "动态权限参数规则结果值支持二开过滤范围值")
@SdkPublic
public interface ISchemeParamRuleCustomFilterPlugin {
    /**
     * F7控件参数取值供二开过滤使用
     *
     * @return key-参数编码 value-过滤条件
     */
    Map<String, QFilter> addParamRuleF7ValueCustomFilters();

    /**
     * 枚举控件参数取值供二开过滤使用
     *
     * @return key-参数编码 value-可选的枚举值
     */
    Map<String, List<String>> addParamRuleEnumValueCustomFilters();
}
