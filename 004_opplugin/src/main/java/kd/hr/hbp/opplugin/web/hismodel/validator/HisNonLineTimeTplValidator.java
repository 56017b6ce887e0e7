/*
 * Checks history-model records against rules chosen by the operation key, adding an error message
 * to each entity that breaks a rule. For each entity, `validate` picks which private checks run.
 * Deleting and confirming a change both need the version to be in temporary status. Unaudit is
 * refused for audited, enabled records. Save and confirm-change operations also refuse to enable a
 * personalised record whose original record is disabled. The checks share no state and report only
 * through `addErrorMessage`.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 校验器
 *
 */
public class HisNonLineTimeTplValidator extends AbstractValidator implements HisFieldNameConstants, HisSysConstants {

    /**
     * The "audithisconfirmchange" key runs both the temporary-status check and the
     * personalised-data check. Operation keys not listed in the switch add no errors.
     */
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        for (ExtendedDataEntity data : datas) {
            switch (operationKey) {
                case "deletehis":
                    this.checkDelete(data);
                    break;
                case "audithisconfirmchange":
                    this.checkChange(data);
                    this.checkPersonalData(data);
                    break;
                case "unaudit":
                    this.validateUnAuditDataOp(data);
                    break;
                case "changesave":
                case "auditconfirmchange":
                case "confirmchange":
                    this.checkPersonalData(data);
                    break;
            }
        }
    }

    /**
     * 待变更子类的保存和数据的变更确认-个性化数据版本对应原始数据为禁用,个性化数据不显示为可用（但若原始数据的名称编号存在变更，那么个性化数据也需要继续存在，强行显示为可用状态）
     * @param data
     */
    private void checkPersonalData(ExtendedDataEntity data) {
        DynamicObject dy = data.getDataEntity();
        String entityNumber = dy.getDataEntityType().getName();
        // The check runs only for entities under base-data control, because personalised copies of
        // an original record only arise there.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        // 没开启控制策略，则直接返回
        if(!isBaseDataCtrl){
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        Long boid = dy.getLong("boid");
        // The enable flag and the masterid are read from the version currently in effect for this
        // boid, not from the entity being saved.
        DynamicObject curDy = HisCommonEntityRepository.getNonLineRelCurEffectingDy(serviceHelper,boid);
        String enable = curDy.getString("enable");
        // 个性化的启用为“1”,不进行校验
        if(HRStringUtils.equals(enable,"1")){
            return;
        }
        long idValue = curDy.getLong("id");
        long masteridValue = curDy.getLong("masterid");
        // 原始数据版本，不校验
        if(masteridValue!=0 && idValue==masteridValue){
            return;
        }
        // 这里是校验原始数据，对应个性化在为“0”的情况下，是否必须停用
        DynamicObject originalCurDy = HisCommonEntityRepository.getNonLineRelCurEffectingDy(serviceHelper,curDy.getLong("masterid"));
        // An error is raised only when the original's current version exists and its enable is
        // "0". For example, a copy with enable "0" and an original with enable "0" is rejected,
        // because the change would make the copy usable while its original stays disabled.
        if(!HRObjectUtils.isEmpty(originalCurDy) && HRStringUtils.equals(originalCurDy.getString("enable"),"0")){
            this.addErrorMessage(data,ResManager.loadKDString("变更后，此个性化数据会置为“可用”状态，因原始数据为“禁用”状态，不允许变更。","HisNonLineTimeTplValidator_2", "hrmp-hbp-opplugin", new Object[0]));
        }
    }

    private void checkChange(ExtendedDataEntity data) {
        DynamicObject dy = data.getDataEntity();
        String dataStatus = dy.getString("datastatus");
        // Only versions whose datastatus equals the TEMP status code may be confirmed as a change.
        if(!HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus())){
            this.addErrorMessage(data, ResManager.loadKDString("仅支持将“暂存”状态数据版本确认变更。", "HisNonLineTimeTplValidator_1", "hrmp-hbp-opplugin", new Object[0]));
        }
    }

    private void checkDelete(ExtendedDataEntity data) {
        DynamicObject dy = data.getDataEntity();
        String dataStatus = dy.getString("datastatus");
        // Deletion uses the same TEMP-status rule as confirming a change, but with its own
        // message.
        if(!HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus())){
            this.addErrorMessage(data, ResManager.loadKDString("只允许删除“暂存”状态的数据版本。", "HisNonLineTimeTplValidator_0", "hrmp-hbp-opplugin", new Object[0]));
        }
    }
    private void validateUnAuditDataOp(ExtendedDataEntity extendedDataEntity) {
        DataEntityPropertyCollection properties = extendedDataEntity.getDataEntity().getDataEntityType().getProperties();
        // Entity types lacking either the status or the enable property skip the check, so neither
        // field is read from a type that lacks it.
        if (!properties.containsKey("status") || !properties.containsKey("enable")) {
            return;
        }
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        String status = dynamicObject.getString("status");
        String enable = dynamicObject.getString("enable");
        // 限制不能反审核已启用的数据
        if (HRStringUtils.equals(status, "C") && HRStringUtils.equals(enable, "1")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已启用，不允许反审核。", "HisLineTimeTplValidator_06", "hrmp-hbp-opplugin", new Object[0]));
        }
    }
}
