/*
 * Handles logical delete for base data. After the parent class registers its validators, it
 * removes every BaseDataDeleteValidator from the list, so the standard base-data delete checks do
 * not run.
 */
package kd.hr.hbp.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;

/**
 * Logical delete operation, removes the base data delete validator
 */
public class HRLogicDeleteOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs evtArgs) {
        super.onAddValidators(evtArgs);
        List<AbstractValidator> abstractValidatorList = evtArgs.getValidators();
        abstractValidatorList.removeIf(abstractValidator -> abstractValidator instanceof BaseDataDeleteValidator);
    }
}
