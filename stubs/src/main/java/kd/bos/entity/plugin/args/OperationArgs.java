// Stand-in of the host platform's common part of kd.bos.entity.plugin.args.*OperationArgs, written from this project's callers.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows and the operation key that the transaction hooks receive. */
public abstract class OperationArgs {

    private final String operationKey;
    private DynamicObject[] dataEntities;

    protected OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    protected void replaceDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
