package kd.hr.hbp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.constants.HRBaseConstants;

/**
 * Disable from a common list: only audited data that is not already disabled can be disabled.
 * Entities without a status or enable field skip that part of the check.
 */
public class HRBaseDataCommonListDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            boolean hasStatus = data.getDataEntityType().getProperties().containsKey(HRBaseConstants.STATUS);
            boolean hasEnable = data.getDataEntityType().getProperties().containsKey(HRBaseConstants.ENABLE);
            if (hasStatus && !HRBaseConstants.STATUS_AUDIT.equals(data.getString(HRBaseConstants.STATUS))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据未审核，不能禁用。",
                        "HRBaseDataCommonListDisableValidator_0", "hrmp-hbp-opplugin", new Object[0]));
            } else if (hasEnable && HRBaseConstants.DISABLED.equals(data.getString(HRBaseConstants.ENABLE))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已禁用，不能重复禁用。",
                        "HRBaseDataCommonListDisableValidator_1", "hrmp-hbp-opplugin", new Object[0]));
            }
        }
    }
}
