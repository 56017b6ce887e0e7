/*
 * Extension point that lets a plugin adjust the personnel-file F7 list parameters when assigning
 * users to a role; the default changes nothing.
 */
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "角色分配用户自定义过滤埋点")
@SdkPublic
public interface IRoleAssignMemCusPlugin {

    /**
     * 自定义人员档案F7过滤
     *
     * @param lsp 人员档案F7列表显示参数
     */
    default void customPermFileF7(ListShowParameter lsp) {
    }
}
