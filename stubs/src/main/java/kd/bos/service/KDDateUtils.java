// Stand-in of the host platform class kd.bos.service.KDDateUtils, written from this project's callers.
package kd.bos.service;

import java.util.TimeZone;

/** The system and the user share the JVM's time zone. */
public final class KDDateUtils {
    private KDDateUtils() {
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
