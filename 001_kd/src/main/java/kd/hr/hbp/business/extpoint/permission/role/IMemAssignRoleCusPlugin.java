/*
 * Extension point that lets a plugin adjust the role F7 list parameters when assigning roles to
 * users; the default leaves them unchanged.
 */
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "用户分配角色自定义过滤埋点")
@SdkPublic
public interface IMemAssignRoleCusPlugin {

    /**
     * 自定义角色F7过滤
     *
     * @param showParameter 角色F7列表显示参数
     */
    default void customRoleF7(ListShowParameter showParameter) {

    }
}
