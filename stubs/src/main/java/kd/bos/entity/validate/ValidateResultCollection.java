// Stand-in of the host platform class kd.bos.entity.validate.ValidateResultCollection, written from this project's callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The results of the validators of one operation that found errors, in the order they ran. */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** Indexes (in the batch) of the rows that carry at least one error. */
    public Set<Integer> getErrorDataIndexs() {
        Set<Integer> indexes = new HashSet<>();
        for (ValidateResult result : validateErrors) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (info instanceof ValidationErrorInfo) {
                    indexes.add(((ValidationErrorInfo) info).getDataEntityIndex());
                }
            }
        }
        return indexes;
    }
}
