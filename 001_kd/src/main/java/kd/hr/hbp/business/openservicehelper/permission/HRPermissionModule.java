package kd.hr.hbp.business.openservicehelper.permission;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 权限组件基础服务对外组件
 *
 */
@ExcludeFromJacocoGeneratedReport
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.permission",
        desc = "HR权限服务",
        includePackages = {
                "kd.hr.hbp.business.openservicehelper.permission",
                "kd.hr.hbp.common.model"

        })
public class HRPermissionModule implements Module {
}
