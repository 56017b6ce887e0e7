// Stand-in of the host platform class kd.bos.entity.format.FormatFactory, written from this project's callers.
package kd.bos.entity.format;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class FormatFactory {

    private FormatFactory() {
    }

    /** Dates as yyyy-MM-dd and times as HH:mm:ss unless the user's format says otherwise. */
    public static IFormat get(FormatTypes type) {
        return formatObject -> {
            DateTimeFormatObject own = formatObject == null ? null
                    : type == FormatTypes.Time ? formatObject.getTimeFormat() : formatObject.getDateFormat();
            String pattern = own != null && own.getPattern() != null ? own.getPattern()
                    : type == FormatTypes.Time ? "HH:mm:ss" : "yyyy-MM-dd";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            if (own != null && own.getTimeArea() != null) {
                format.setTimeZone(TimeZone.getTimeZone(own.getTimeArea()));
            }
            return format;
        };
    }
}
