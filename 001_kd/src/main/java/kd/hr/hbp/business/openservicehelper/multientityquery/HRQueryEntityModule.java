package kd.hr.hbp.business.openservicehelper.multientityquery;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * HR领域多实体查询控件组件对外组件
 *
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.multientityquery",
        desc = "HR领域多实体查询",
        includePackages = {
                "kd.hr.hbp.business.servicehelper",
                "kd.hr.hbp.formplugin.web.query"
        })
public class HRQueryEntityModule implements Module {
}
