/*
 * Adds HRBaseDataCommonListDisableValidator to the validators that the common-list disable
 * operation runs.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.validator.HRBaseDataCommonListDisableValidator;

/**
 * disable operation plug-in for common lists
 */
public class HRBaseDataCommonListDisableOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        addValidatorsEventArgs.addValidator(new HRBaseDataCommonListDisableValidator());
    }
}
