/*
 * Extension point whose single method returns extra query filters for the role user list; it has
 * no default, so implementations must supply it.
 */
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "角色用户列表过滤埋点")
@SdkPublic
public interface IRoleMemCusListPlugin {

    /**
     * 角色用户列表自定义过滤
     *
     * @return 过滤条件
     */
    List<QFilter> filterRoleMemList();
}
