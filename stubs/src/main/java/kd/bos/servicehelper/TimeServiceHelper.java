// Stand-in of the host platform class kd.bos.servicehelper.TimeServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
