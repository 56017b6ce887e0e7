package kd.hr.hbp.business.openservicehelper.msgcollaboration;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 消息协同组件对外组件
 */
@SdkModule(cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.msgcollaboration",
        desc = "HR消息协同",
        includePackages = {
                "kd.hr.hbp.business.service.message",
                "kd.hr.hbp.business.openservicehelper.msgcollaboration",
                "kd.hr.hbp.common.mservice"

        })
public class HRMsgCollaborationModule implements Module {
}
