/*
 * Exposes attachment handling for history-model data as a lazily created singleton that passes
 * each call unchanged to static methods of HisAttachmentService.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.hr.hbp.business.application.newhismodel.IHisModelAttachController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisModelAttachController implements IHisModelAttachController {

    private static volatile HisModelAttachController controller = null;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, the
     * inner test stops two racing threads from each creating one, and the volatile field lets
     * other threads see the finished object.
     */
    public static HisModelAttachController getInstance() {
        if (controller == null) {
            synchronized (HisModelAttachController.class) {
                if (controller == null) {
                    controller = new HisModelAttachController();
                }
            }
        }
        return controller;
    }

    @Override
    public HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo hisAttachmentParamBo) {
        return HisAttachmentService.generateAttachmentMap(hisAttachmentParamBo);
    }

    @Override
    public void uploadAttachmentMap(HisAttachmentDataBo hisAttachmentDataBo) {
        HisAttachmentService.uploadAttachmentMap(hisAttachmentDataBo);
    }
}
