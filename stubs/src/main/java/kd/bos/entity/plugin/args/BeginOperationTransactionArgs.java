// Stand-in of the host platform class kd.bos.entity.plugin.args.BeginOperationTransactionArgs, written from this project's callers.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Inside the transaction, before the save or delete: the rows set here are the ones saved. */
public class BeginOperationTransactionArgs extends OperationArgs {

    private boolean cancelOperation;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        replaceDataEntities(dataEntities);
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
