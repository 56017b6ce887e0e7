package kd.bos.servicehelper.operation;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Test validator: a row whose name is the option's "forbidden" value fails. */
public class OpsTestValidator extends AbstractValidator {

    @Override
    public void validate() {
        String forbidden = getOption().getVariableValue("forbidden", "");
        for (ExtendedDataEntity row : getDataEntities()) {
            if (forbidden.equals(row.getDataEntity().getString("name"))) {
                addErrorMessage(row, "name " + forbidden + " is not allowed (" + getOperateKey() + ")");
            }
        }
    }
}
