package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/** Test plug-in: notes each hook in the option and stamps the number of the rows it saves. */
public class OpsTestPlugIn extends AbstractOperationServicePlugIn {

    private void note(String hook) {
        getOption().setVariableValue("hooks", getOption().getVariableValue("hooks", "") + hook + ";");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        note("prepare");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        note("validators" + e.getValidators().size());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        note("before" + e.getDataEntities().length);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        note("begin");
        for (DynamicObject row : e.getDataEntities()) {
            row.set("number", "N-" + row.getString("name"));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        note("end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        note("after");
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        note("return" + e.getOperationResult().getSuccessPkIds().size());
    }
}
