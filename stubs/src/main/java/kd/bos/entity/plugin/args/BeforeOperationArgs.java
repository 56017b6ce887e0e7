// Stand-in of the host platform class kd.bos.entity.plugin.args.BeforeOperationArgs, written from this project's callers.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Before the transaction: a plug-in may cancel the operation or change its rows. */
public class BeforeOperationArgs extends OperationArgs {

    private boolean cancel;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        replaceDataEntities(dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
