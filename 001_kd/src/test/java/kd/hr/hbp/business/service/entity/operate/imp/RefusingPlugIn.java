package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;

/** Test plug-in: refuses the operation with a business error as soon as it is set up. */
public class RefusingPlugIn extends AbstractOperationServicePlugIn {
    /**
     * Throwing during setup makes every operation on the entity fail before any data is touched.
     */
    @Override
    public void initialize(MainEntityType billEntityType, OperateOption option) {
        // The entity name in the message lets the test check which entity refused.
        throw new KDBizException("refused: " + billEntityType.getName());
    }
}
