// Stand-in of the host platform class kd.bos.entity.operate.result.OperateErrorInfo, written from this project's callers.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** An error of an operation, tied to the row with this primary key (or to none). */
public class OperateErrorInfo implements IOperateInfo {

    private final String errorCode;
    private final String message;
    private final Object pkValue;
    private String title;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return message;
    }
}
