package kd.hr.hbp.business.openservicehelper.odc;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * name : HROdcModule
 * description : 组织发展产品的api组件
 */
@SdkModule(cloud = "hrmp", app = "hbp", name = "kd.hbp.odc", desc = "组织发展")
public class HROdcModule implements Module {
}
