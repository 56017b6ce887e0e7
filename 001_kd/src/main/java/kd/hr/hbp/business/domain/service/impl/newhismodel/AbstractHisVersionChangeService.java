/*
 * Implements the shared version-change entry points for history-model entities: saving a temporary
 * version, saving an effective version, and a dispatcher that chooses between them. Each save path
 * checks the entity number, builds an HRBaseServiceHelper for that entity, runs a
 * HisValidateService check, and then hands the data to the IHisSaveVersion implementation that
 * HisModelServiceFactory returns for the entity number. The dispatcher delegates to the
 * HisVersionChangeService singleton rather than to this instance, and then writes the resulting
 * rows through the helper itself.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.newhismodel.HisModelServiceFactory;
import kd.hr.hbp.business.domain.service.newhismodel.IHisSaveVersion;
import kd.hr.hbp.business.domain.service.newhismodel.IHisVersionChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

public abstract class AbstractHisVersionChangeService implements IHisVersionChangeService {

    public AbstractHisVersionChangeService() {
    }

    @Override
    public void saveTempVersion(HisVersionParamBo hisVersionParamBo) {
        String entityNumber = hisVersionParamBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            // A null or empty entity number is rejected before any helper or validator is created,
            // because both are keyed by it.
            throw new KDBizException(ResManager.loadKDString("实体编码不能为空", "AbstractHisVersionChangeService_1", "hrmp-hbp-business", new Object[0]));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // 参数校验
        // 核心参数校验
        HisValidateService.getInstance().validateAndProcessTempVersion(hisVersionParamBo, serviceHelper);

        // 保存数据
        IHisSaveVersion hisSaveVersion = HisModelServiceFactory.getHisSaveVersionInstance(hisVersionParamBo.getEntityNumber());
        // Validation runs before this call, so the save implementation only receives parameters
        // that have passed it.
        hisSaveVersion.saveTempVersion(hisVersionParamBo, serviceHelper);
    }

    /**
     * 保存生效
     */
    @Override
    public DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo) {
        String entityNumber = hisVersionParamBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不能为空", "AbstractHisVersionChangeService_1", "hrmp-hbp-business", new Object[0]));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // 参数校验
        // 核心参数校验
        HisValidateService.getInstance().validateEffVersion(hisVersionParamBo);

        // 保存数据
        IHisSaveVersion hisSaveVersion = HisModelServiceFactory.getHisSaveVersionInstance(hisVersionParamBo.getEntityNumber());
        // The new HisTransBo carries only the caller's event id. The final false argument differs
        // from the batch path, which passes true.
        HisTransBo hisTransBo = new HisTransBo();
        hisTransBo.setEventId(hisVersionParamBo.getEventId());
        return hisSaveVersion.saveEffVersion(hisVersionParamBo, hisTransBo, serviceHelper, false);
    }

    /**
     * 版本变更：可以暂存或生效
     */
    @Override
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo) {
        // The response starts empty and only gets data on the immediate-effect path. The
        // temporary-save path returns it without data.
        HisResponse<VersionChangeRespData> hisResponse = new HisResponse<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisVersionParamBo.getEntityNumber());
        String operateType = hisVersionParamBo.getOperateType();
        if (StringUtils.isEmpty(operateType)) {
            throw new KDBizException(ResManager.loadKDString("操作类型不能为空", "AbstractHisVersionChangeService_2", "hrmp-hbp-business", new Object[0]));
        }
        // SAVE_VERSION is the only accepted operation type. Any other non-empty type reaches the
        // exception in the else branch.
        if (EnumHisOperateType.SAVE_VERSION.getType().equals(operateType)) {
            // 如果只是暂存版本，则数据已经是生好的了，直接保存
            if (hisVersionParamBo.isEffImmediately()) {
                // 生效版本数据生成
                DynamicObject[] hisDyns = HisVersionChangeService.getInstance().saveEffVersion(hisVersionParamBo);
                // 处理版本数字段
                HisVersionNumberService.getInstance().calcVersionNumber(hisVersionParamBo.getEntityNumber(), hisDyns, hisVersionParamBo.isCancel_notSupported());
                // 保存
                serviceHelper.save(hisDyns);
                // Version numbers are calculated after the effective rows are built and before
                // they are saved, so the stored rows carry the computed values. The response then
                // returns those rows with the request's event id.
                VersionChangeRespData versionChangeRespData = new VersionChangeRespData();
                versionChangeRespData.setNewDynamicObjects(hisDyns);
                versionChangeRespData.setEventId(hisVersionParamBo.getEventId());
                hisResponse.setData(versionChangeRespData);
            } else {
                HisVersionChangeService.getInstance().saveTempVersion(hisVersionParamBo);
                // Master ids are set on the caller's rows after the temporary-version step and
                // before the helper writes them.
                DynamicObjectCommonService.getInstance().setMastId(hisVersionParamBo.getHisDyns());
                // 保存
                serviceHelper.save(hisVersionParamBo.getHisDyns());
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("无此操作类型: %s", "AbstractHisVersionChangeService_3", "hrmp-hbp-business", new Object[0]), operateType));
        }
        return hisResponse;
    }
}
