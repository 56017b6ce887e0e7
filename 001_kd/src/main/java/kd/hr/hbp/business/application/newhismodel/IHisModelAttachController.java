/*
 * Declares a two-step attachment contract: generateAttachmentMap builds attachment data from
 * parameters inside a HisResponse, and that same data type is what uploadAttachmentMap accepts.
 */
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;

public interface IHisModelAttachController {

    HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo hisAttachmentParamBo);

    void uploadAttachmentMap(HisAttachmentDataBo hisAttachmentBo);
}
