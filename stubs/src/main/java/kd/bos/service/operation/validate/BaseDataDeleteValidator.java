// Stand-in of the host platform class kd.bos.service.operation.validate.BaseDataDeleteValidator, written from this project's callers.
package kd.bos.service.operation.validate;

import kd.bos.entity.validate.AbstractValidator;

/**
 * The host's reference check before base data is deleted. No index of referencing entities exists here, so it
 * finds no reference; callers only look for it in the validator list (and may take it out).
 */
public class BaseDataDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
