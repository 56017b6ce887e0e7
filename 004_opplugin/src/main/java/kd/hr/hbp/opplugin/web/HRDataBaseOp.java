package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the HR base-data operation plug-ins. It adds nothing to the host's hooks: the subclasses
 * call super on them, so the validators and arguments the host prepared pass through unchanged
 * (HRLogicDeleteOp relies on finding the host's BaseDataDeleteValidator after super.onAddValidators).
 */
public class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
