package kd.hr.hbp.business.openservicehelper.prompt;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * module for prompt
 *
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.prompt",
        desc = "HR提示语",
        includePackages = "kd.hr.hbp.business.openservicehelper.prompt")
public class HRPromptModule implements Module {

}
