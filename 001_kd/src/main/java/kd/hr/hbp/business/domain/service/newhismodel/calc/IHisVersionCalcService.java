package kd.hr.hbp.business.domain.service.newhismodel.calc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description:推算版本
 */
public interface IHisVersionCalcService {

    /**
     * 推算版本并填补-插入模式
     * @param origTimeDyns 时间轴数据源
     * @param masterData  版本集
     * @param transBo     中间对象
     * @param serviceHelper
     * @param allHisAttachment
     */
    void processVersion(List<DynamicObject> origTimeDyns,
                                               EffStartEndDateBo[] enumSourceEffStartEndDate, DynamicObject[] masterData,
                                               HisTransBusinessBo transBo, HRBaseServiceHelper serviceHelper, List<HisAttachmentSourceIdBo> allHisAttachment, List<DynamicObject> results);

}
