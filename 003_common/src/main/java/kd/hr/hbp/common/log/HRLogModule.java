package kd.hr.hbp.common.log;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * The Class HRLogModule.
 */
@SdkModule(cloud = "hrmp", app = "hbp", name = "kd.hbp.hrlog", desc = "HR日志",
        includePackages = {"kd.hr.hbp.common.log", "kd.hr.hbp.common.log.impl"})
public class HRLogModule implements Module {
}
