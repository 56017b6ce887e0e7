// Stand-in of the host platform class kd.bos.dataentity.exception.ORMArgInvalidException, written from this project's callers.
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ORMArgInvalidException extends KDException {
    public ORMArgInvalidException(String code, String message) {
        super(new ErrorCode(code, message));
    }
}
