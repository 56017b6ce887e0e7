// Stand-in of the host platform class kd.bos.entity.format.FormatObject, written from this project's callers.
package kd.bos.entity.format;

/** A user's display formats. */
public class FormatObject {

    private DateTimeFormatObject dateFormat;
    private DateTimeFormatObject timeFormat;

    public DateTimeFormatObject getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateTimeFormatObject dateFormat) {
        this.dateFormat = dateFormat;
    }

    public DateTimeFormatObject getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(DateTimeFormatObject timeFormat) {
        this.timeFormat = timeFormat;
    }

    public boolean isTimeNotEmpty() {
        return timeFormat != null && dateFormat != null;
    }
}
