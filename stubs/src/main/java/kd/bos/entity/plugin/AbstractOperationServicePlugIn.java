// Stand-in of the host platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn, written from this project's callers.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/** Base of operation plug-ins; OperationServiceHelper calls the hooks in the order they appear here. */
public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected OperateOption operateOption;

    /** Called by the operation runner before any hook. */
    public void initialize(MainEntityType billEntityType, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operateOption = option;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
