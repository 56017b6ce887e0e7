// Stand-in of the host platform class kd.bos.entity.plugin.args.AfterOperationArgs, written from this project's callers.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** After the transaction has ended. */
public class AfterOperationArgs extends OperationArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
