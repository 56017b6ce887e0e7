package kd.hr.hbp.business.openservicehelper.hrpi;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * @Description 员工信息中心
 */
@ExcludeFromJacocoGeneratedReport
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.hrpi",
        desc = "员工信息中心",
        includePackages = {
                "kd.hr.hbp.business.openservicehelper.hrpi",
                "kd.hr.hbp.common.ext"
        }
)
public class HRPIModule implements Module {
}
