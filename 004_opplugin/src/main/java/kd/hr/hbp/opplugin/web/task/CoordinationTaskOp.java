/*
 * Operation plugin that attaches one validator to its operation and inherits all other behaviour
 * from HRDataBaseOp.
 */
package kd.hr.hbp.opplugin.web.task;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.validator.task.CoordinationTaskValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class CoordinationTaskOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // A new validator instance is created on each call.
        e.addValidator(new CoordinationTaskValidator());
    }
}
