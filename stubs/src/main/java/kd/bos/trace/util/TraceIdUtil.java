// Stand-in of the host platform class kd.bos.trace.util.TraceIdUtil, written from this project's callers.
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.context.RequestContext;

public final class TraceIdUtil {
    private TraceIdUtil() {
    }

    public static long createTraceId() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    public static String idToHex(long id) {
        return String.format("%016x", id);
    }

    /** The current request's trace id; one is made and kept on the context when it has none. */
    public static String getCurrentTraceIdString() {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            return idToHex(createTraceId());
        }
        if (rc.getTraceId() == null || rc.getTraceId().isEmpty()) {
            rc.setTraceId(idToHex(createTraceId()));
        }
        return rc.getTraceId();
    }
}
