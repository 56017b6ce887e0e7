// Stand-in of the host platform class kd.bos.logging.Log, written from this project's callers.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String format, Object... args);

    void error(Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
