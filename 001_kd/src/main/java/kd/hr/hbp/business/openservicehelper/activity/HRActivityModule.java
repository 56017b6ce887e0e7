package kd.hr.hbp.business.openservicehelper.activity;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * activity - 流程
 *
 */

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.activity",
        desc = "HR活动编排",
        includePackages = {
                "kd.hr.hbp.business.openservicehelper.activity"
        }
)
@ExcludeFromJacocoGeneratedReport
public class HRActivityModule implements Module {
}
