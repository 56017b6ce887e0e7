package kd.hr.hbp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.constants.HRBaseConstants;

/**
 * Disable from a common list: data that is already disabled cannot be disabled again. Entities
 * without an enable field pass.
 */
public class HRBaseDataCommonListDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // Entities without an enable field are never read for it, so the check covers only
            // data that has one.
            boolean hasEnable = data.getDataEntityType().getProperties().containsKey(HRBaseConstants.ENABLE);
            // The stored enable value is compared with DISABLED. Enabled data passes, and so does
            // any other stored value.
            if (hasEnable && HRBaseConstants.DISABLED.equals(data.getString(HRBaseConstants.ENABLE))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已禁用，不能重复禁用。",
                        "HRBaseDataCommonListDisableValidator_0", "hrmp-hbp-opplugin", new Object[0]));
            }
        }
    }
}
