/*
 * Extension point whose single method supplies a custom filter for querying personnel files when
 * exporting role user permissions.
 */
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "导出角色用户权限埋点")
@SdkPublic
public interface IExportRolePermCusPlugin {
    /**
     * 自定义构建人员档案查询过滤
     *
     * @return 过滤条件
     */
    QFilter buildPermFileFilter();
}
