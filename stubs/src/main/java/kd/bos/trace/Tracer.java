// Stand-in of the host platform class kd.bos.trace.Tracer, written from this project's callers.
package kd.bos.trace;

/** No tracing server: spans do nothing. */
public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
