// Stand-in of the host platform class kd.bos.entity.operate.result.OperationResult, written from this project's callers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation did: success, the ids it did, the validation errors and the other errors. */
public class OperationResult implements IOperationResult {

    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    /** Errors of the operation itself (not of validation). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** Errors of the operation and of its validators together. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }
}
