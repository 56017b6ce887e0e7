package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Base of the HR base-data validators. Subclasses call super.validate() first and then add their
 * own checks; the base itself adds none.
 */
public class HRDataBaseValidator extends AbstractValidator {

    /**
     * Adds no errors, so super.validate() is harmless to call first.
     */
    @Override
    public void validate() {
    }
}
