// Stand-in of the host platform class kd.bos.service.KDDateFormatUtils, written from this project's callers.
package kd.bos.service;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class KDDateFormatUtils {
    private KDDateFormatUtils() {
    }

    public static SimpleDateFormat getDateFormat(TimeZone timeZone) {
        return format("yyyy-MM-dd", timeZone);
    }

    public static SimpleDateFormat getDateTimeFormat(TimeZone timeZone) {
        return format("yyyy-MM-dd HH:mm:ss", timeZone);
    }

    private static SimpleDateFormat format(String pattern, TimeZone timeZone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        if (timeZone != null) {
            f.setTimeZone(timeZone);
        }
        return f;
    }
}
