package kd.hr.hbp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.constants.HRBaseConstants;

/**
 * Base of the HR base-data validators. Subclasses call super.validate() first and then add their
 * own checks. The common check: preset system data (issyspreset) cannot be deleted.
 */
public class HRDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        Object opType = getValidateContext().getOperateMetaMap().get("type");
        if (!HRBaseConstants.DELETE.equals(opType) && !HRBaseConstants.DELETE.equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            if (data.getDataEntityType().getProperties().containsKey(HRBaseConstants.ISSYSPRESET)
                    && data.getBoolean(HRBaseConstants.ISSYSPRESET)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不允许删除。",
                        "HRDataBaseValidator_0", "hrmp-hbp-opplugin", new Object[0]));
            }
        }
    }
}
