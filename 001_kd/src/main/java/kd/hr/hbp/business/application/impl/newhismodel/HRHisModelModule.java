/*
 * Registers an SDK module named kd.hbp.hismodel under the hrmp cloud and hbp app, exporting the
 * six listed packages; the empty class body means the annotation carries all of it.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.hismodel",
        desc = "HR历史模型",
        includePackages = {"kd.hr.hbp.business.application.impl.newhismodel",
                "kd.hr.hbp.business.application.impl.common",
                "kd.hr.hbp.business.domain.model.newhismodel.api",
                "kd.hr.hbp.business.domain.model.newhismodel.api.comparediff",
                "kd.hr.hbp.business.domain.model.newhismodel.enable",
                "kd.hr.hbp.business.domain.model.newhismodel"
        })
public class HRHisModelModule implements Module {
}
