package kd.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 管理员组分配用户自定义过滤
 */
@SdkPlugin(name = "管理员组分配用户自定义过滤")
@SdkPublic
@ExcludeFromJacocoGeneratedReport
public interface IAdminGroupListSubPlugin {

    /**
     * 自定义用户F7过滤
     *
     * @param lsp 用户F7列表显示参数
     */
    default void customUserF7ShowParameter(ListShowParameter lsp) {
    }
}
