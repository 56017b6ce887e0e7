// Stand-in of the host platform class kd.bos.entity.plugin.args.ReturnOperationArgs, written from this project's callers.
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.IOperationResult;

/** Last hook: plug-ins may still change the result (for example its success ids). */
public class ReturnOperationArgs {

    private final IOperationResult operationResult;

    public ReturnOperationArgs(IOperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public IOperationResult getOperationResult() {
        return operationResult;
    }
}
