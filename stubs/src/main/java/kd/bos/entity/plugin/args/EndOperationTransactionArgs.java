// Stand-in of the host platform class kd.bos.entity.plugin.args.EndOperationTransactionArgs, written from this project's callers.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Inside the transaction, after the save or delete. */
public class EndOperationTransactionArgs extends OperationArgs {

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
