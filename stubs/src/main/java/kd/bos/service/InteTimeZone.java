// Stand-in of the host platform class kd.bos.service.InteTimeZone, written from this project's callers.
package kd.bos.service;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InteTimeZone {
    private final TimeZone timeZone;

    public InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** The zone's id, e.g. "Asia/Shanghai". */
    public String getTimeArea() {
        return timeZone.getID();
    }

    public String format(Date date, DateFormat format) {
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
