package kd.hr.hbp.opplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;

/** Test data: the host's base-data delete check as it answers for data that is referenced elsewhere. */
public class ReferencedDeleteValidator extends BaseDataDeleteValidator {
    @Override
    public void validate() {
        // Every row gets an error, so any delete this validator checks is refused as referenced.
        for (ExtendedDataEntity row : getDataEntities()) {
            addErrorMessage(row, "referenced by other data");
        }
    }
}
