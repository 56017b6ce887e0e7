// Stand-in of the host platform class kd.bos.trace.TraceSpan, written from this project's callers.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}
