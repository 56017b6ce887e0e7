package kd.hr.hbp.business.service.formula;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 公式平台 Module 。
 */
@SdkModule(
    cloud = "hrmp", app = "hbp",
    name = "kd.hbp.formulaplatform",
    desc = "HR公式平台",
    includePackages = {
        "kd.hr.hbp.business.service.formula",
        "kd.hr.hbp.formplugin.web.formula",
        "kd.hr.hbp.business.service.formula.cal.service"
    })
public class HRFormulaPlatformModule implements Module {

}
