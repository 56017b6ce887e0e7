/*
 * Defines three admin-group save hooks, before, during and after saving, each receiving the same
 * model-and-view holder; every method has an empty or passing default, so implementations override
 * only what they need.
 */
package kd.hr.hbp.business.extpoint.permission.hradmi;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 管理员组保存埋点
 */
@SdkPlugin(name = "管理员组保存埋点")
@SdkPublic
@ExcludeFromJacocoGeneratedReport
public interface IAdminGroupPermSubPlugin {

    //保存前校验标识
    String FLAG_SAVE_VALIDATE = "saveValidateFlag";

    /**
     * 保存前校验;
     * 默认返回true
     */
    default boolean beforeSave(AdminGroupPermSubBO adminGroupPermSubBO) {
        // The default reports the check as passed.
        return true;
    }

    /**
     * 保存时;
     * 自定义保存数据
     */
    default void doSave(AdminGroupPermSubBO adminGroupPermSubBO) {
    }

    /**
     * 保存后
     */
    default void afterSave(AdminGroupPermSubBO adminGroupPermSubBO) {
    }
}
