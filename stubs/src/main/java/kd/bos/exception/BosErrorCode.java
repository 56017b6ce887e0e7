// Stand-in of the host platform class kd.bos.exception.BosErrorCode, written from this project's callers.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "%s");
    public static final ErrorCode operationFailed = new ErrorCode("bos.operationFailed", "%s");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
    public static final ErrorCode render = new ErrorCode("bos.render", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
}
