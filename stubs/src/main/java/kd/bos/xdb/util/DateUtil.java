// Stand-in of the host platform class kd.bos.xdb.util.DateUtil, written from this project's callers.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public final class DateUtil {
    private DateUtil() {
    }

    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
