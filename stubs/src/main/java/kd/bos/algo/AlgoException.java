// Stand-in of the host platform class kd.bos.algo.AlgoException, written from this project's callers.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args));
    }

    public AlgoException(Throwable cause) {
        super(cause);
    }
}
