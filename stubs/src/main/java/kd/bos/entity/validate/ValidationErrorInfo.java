// Stand-in of the host platform class kd.bos.entity.validate.ValidationErrorInfo, written from this project's callers.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** An error that a validator found on one row of the batch. */
public class ValidationErrorInfo extends OperateErrorInfo {

    private final String validatorKey;
    private final int dataEntityIndex;
    private final int rowIndex;
    private int subRowIndex = -1;
    private String entityKey;

    public ValidationErrorInfo(String validatorKey, Object pkValue, int dataEntityIndex, int rowIndex,
                               String errorCode, String title, String message, ErrorLevel level) {
        super(errorCode, message, pkValue);
        this.validatorKey = validatorKey;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setLevel(level);
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getSubRowIndex() {
        return subRowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
