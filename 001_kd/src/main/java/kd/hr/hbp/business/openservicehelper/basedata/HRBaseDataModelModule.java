package kd.hr.hbp.business.openservicehelper.basedata;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * @description 基础模型模板dtsApi导报文件
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.basetemplate",
        desc = "HR基础模型模板",
        includePackages = {
                "kd.hr.hbp.formplugin.web",
                "kd.hr.hbp.formplugin.web.template"
        }
)
public class HRBaseDataModelModule implements Module {

}
