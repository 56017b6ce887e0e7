/*
 * Validators for the init test entity: each loops over the rows under validation and adds a fatal
 * error to every row that breaks its rule, so a row breaking both carries two messages.
 */
package kd.hr.hbp.business.init;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Two validators of the made-up init entity, so that a batch carries errors of more than one validator. */
public class InitTestValidators {
    /**
     * Rejects a row whose name is empty: Ann passes, an empty name fails.
     */
    public static class NameRequired extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity row : getDataEntities()) {
                if (row.getDataEntity().getString("name").isEmpty()) {
                    addFatalErrorMessage(row, "name missing");
                }
            }
        }
    }

    /**
     * Rejects a row whose number does not begin with an upper-case P: P1 passes, X3 fails.
     */
    public static class NumberPrefix extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity row : getDataEntities()) {
                if (!row.getDataEntity().getString("number").startsWith("P")) {
                    addFatalErrorMessage(row, "number must start with P");
                }
            }
        }
    }
}
