// Stand-in of the host platform class kd.bos.entity.format.DateTimeFormatObject, written from this project's callers.
package kd.bos.entity.format;

/** A user's date or time pattern and the time zone id it is shown in. */
public class DateTimeFormatObject {

    private String pattern;
    private String timeArea;

    public DateTimeFormatObject(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public String getTimeArea() {
        return timeArea;
    }

    public void setTimeArea(String timeArea) {
        this.timeArea = timeArea;
    }
}
