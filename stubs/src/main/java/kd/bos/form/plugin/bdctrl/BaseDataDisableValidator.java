// Stand-in of the host platform class kd.bos.form.plugin.bdctrl.BaseDataDisableValidator, written from this project's callers.
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Refuses to disable basedata that is disabled already (its "enable" is "0"). */
public class BaseDataDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity row : getDataEntities()) {
            DynamicObject data = row.getDataEntity();
            if (data.getDataEntityType().getProperties().containsKey("enable") && "0".equals(data.getString("enable"))) {
                addErrorMessage(row, "The data is disabled already.");
            }
        }
    }
}
