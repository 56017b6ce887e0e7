// Stand-in of the host platform class kd.bos.exception.KDException, written from this project's callers.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;
    private Object[] args;

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    public KDException(String message) {
        this(new ErrorCode("###", message));
    }

    protected KDException(String message, Throwable cause) {
        super(message, cause);
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg == null) {
            return code.getCode();
        }
        if (args != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
