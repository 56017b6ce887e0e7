package kd.hr.hbp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Checks an API source template (hbp_apisourcetpl) before HRAPISourceSaveOp writes its apixml: the
 * main query entity, from which the apixml is built, must be set.
 */
public class HRAPISourceSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // Only the row without a main entity is refused. The other rows of the batch still
            // save, as BaseDataOpsTest shows.
            if (data.getDynamicObject("mainentity") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择主实体。",
                        "HRAPISourceSaveValidator_0", "hrmp-hbp-opplugin", new Object[0]));
            }
        }
    }
}
