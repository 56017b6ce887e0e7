package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kd.bos.exception.KDBizException;

/**
 * Date parsing, formatting and day arithmetic. Everything runs in the server (JVM) time zone unless
 * a zone is passed. Formats are created per call, so the class is thread-safe.
 */
public class HRDateTimeUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Patterns tried by parseDate(String), longest first. Slashes are turned into hyphens and a
     * 'T' between date and time into a blank before matching.
     */
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", YYYY_MM_DD_HH_MM_SS,
        "yyyy-MM-dd HH:mm", YYYY_MM_DD, "yyyyMMddHHmmss", "yyyyMMdd"};

    /**
     * Text forms that name their zone: Date.toString() and the RFC 1123 form used in HTTP headers.
     */
    private static final String[] GMT_PATTERNS = {"EEE MMM dd HH:mm:ss zzz yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz"};

    /**
     * Read with yyyy-MM-dd in the server zone by getSysMaxDate.
     */
    private static final String SYS_MAX_DATE = "2999-12-31";

    private HRDateTimeUtils() {
    }

    /**
     * Accepts "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS"
     * (also with '/' or a 'T'), "yyyyMMdd" and "yyyyMMddHHmmss". The whole text must match and
     * the date must exist; anything else, blank included, throws ParseException.
     */
    public static Date parseDate(String dateStr) throws ParseException {
        return parseDate(dateStr, TimeZone.getDefault());
    }

    /**
     * Same forms as parseDate(String), read in the server's local time zone. Used by generated
     * formula code.
     */
    public static Date parseDateLocal(String dateStr) throws ParseException {
        // Behaves exactly like parseDate(String); both read the text in TimeZone.getDefault().
        return parseDate(dateStr, TimeZone.getDefault());
    }

    public static Date parseDate(String dateStr, String pattern) throws ParseException {
        // A null zone, so the text is read in the server zone.
        return parseDate(dateStr, pattern, null);
    }

    /**
     * Strict parse of the whole text with the given pattern; a null zone means the server zone.
     */
    public static Date parseDate(String dateStr, String pattern, TimeZone timeZone) throws ParseException {
        if (dateStr == null) {
            throw new ParseException("date text is null", 0);
        }
        // Only the text is trimmed, not the pattern. Locale.ROOT keeps name fields from following
        // the server locale.
        Date date = strictParse(dateStr.trim(), pattern, timeZone, Locale.ROOT);
        if (date == null) {
            throw new ParseException("unparseable date: \"" + dateStr + "\" with pattern " + pattern, 0);
        }
        return date;
    }

    private static Date parseDate(String dateStr, TimeZone timeZone) throws ParseException {
        // Blank text fails here, before any pattern is tried.
        if (HRStringUtils.isEmpty(dateStr) || dateStr.trim().isEmpty()) {
            throw new ParseException("date text is empty", 0);
        }
        // Every slash is replaced, so "2024/05/17" can match yyyy-MM-dd.
        String text = dateStr.trim().replace('/', '-');
        // Index 10 is just after yyyy-MM-dd, so "2024-05-17T08:30" becomes "2024-05-17 08:30". A
        // 'T' anywhere else is kept and the text fails.
        if (text.length() > 10 && text.charAt(10) == 'T') {
            text = text.substring(0, 10) + ' ' + text.substring(11);
        }
        // The first pattern that matches the whole text wins.
        for (String pattern : PARSE_PATTERNS) {
            Date date = strictParse(text, pattern, timeZone, Locale.ROOT);
            if (date != null) {
                return date;
            }
        }
        throw new ParseException("unparseable date: \"" + dateStr + "\"", 0);
    }

    /**
     * Null when the text does not match the whole pattern.
     */
    private static Date strictParse(String text, String pattern, TimeZone timeZone, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // Non-lenient, so "2024-02-30" fails instead of rolling over to March 1.
        format.setLenient(false);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        // parse with a ParsePosition stops without error at the end of the match. The index check
        // below turns leftover text into a failure.
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // For example, "2024-05-17 08:30" against yyyy-MM-dd stops at index 10 of 16, so it is
        // rejected.
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        return date;
    }

    /**
     * Parses text that carries its own zone: ISO-8601 with an offset or 'Z'
     * ("2024-05-17T08:30:00Z", "2024-05-17T08:30:00.000+08:00"), Date.toString()
     * ("Fri May 17 08:30:00 GMT+08:00 2024") or RFC 1123 ("Fri, 17 May 2024 00:30:00 GMT").
     * Any other text throws KDBizException, so callers can fall back to parseDate.
     */
    public static Date gmtToDate(String gmtStr) {
        if (gmtStr == null || gmtStr.trim().isEmpty()) {
            throw new KDBizException("not a GMT date: " + gmtStr);
        }
        String text = gmtStr.trim();
        try {
            // Needs an offset or 'Z'. Text such as "2024-05-17T08:30:00" fails here and also fails
            // both patterns below.
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            // not ISO-8601, try the named-zone forms
        }
        for (String pattern : GMT_PATTERNS) {
            // Locale.US because the day and month names (Fri, May) are English. No zone is set
            // because the text names its own.
            Date date = strictParse(text, pattern, null, Locale.US);
            if (date != null) {
                return date;
            }
        }
        throw new KDBizException("not a GMT date: " + gmtStr);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in the server zone; null gives null.
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD_HH_MM_SS, null, null);
    }

    public static String format(Date date, String pattern) {
        return format(date, pattern, null, null);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in the given zone; null gives null.
     */
    public static String format(Date date, TimeZone timeZone) {
        return format(date, YYYY_MM_DD_HH_MM_SS, timeZone, null);
    }

    public static String format(Date date, String pattern, TimeZone timeZone) {
        return format(date, pattern, timeZone, null);
    }

    /**
     * A null zone means the server zone, a null locale the default locale. A null date gives null.
     */
    public static String format(Date date, String pattern, TimeZone timeZone, Locale locale) {
        if (date == null) {
            return null;
        }
        // Unlike parsing, this uses the default locale, which only matters for name fields such as
        // MMM or EEE.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    /**
     * The date moved by the given number of days (negative goes back); null gives null.
     */
    public static Date addDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        // Calendar.add on days keeps the wall-clock time across a daylight-saving change. For
        // example, 2024-01-31 plus 1 gives 2024-02-01.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Same as addDay, with the arguments in the other order.
     */
    public static Date addDays(int days, Date date) {
        return addDay(date, days);
    }

    /**
     * The start (00:00:00.000) of the date's day in the server zone; null gives null.
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        // Midnight in the server zone, so a time taken from another zone may fall on a different
        // day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Keeps year, month and day only, the same as truncateDate.
     */
    public static Date splitYYYY_MM_DD(Date date) {
        return truncateDate(date);
    }

    /**
     * True when both dates fall on the same day; false if either is null.
     */
    public static boolean dayEquals(Date date1, Date date2) {
        Integer result = compareDay(date1, date2);
        return result != null && result == 0;
    }

    /**
     * True when date1's day is before date2's day; false if either is null.
     */
    public static boolean dayBefore(Date date1, Date date2) {
        Integer result = compareDay(date1, date2);
        return result != null && result < 0;
    }

    public static boolean dayAfter(Date date1, Date date2) {
        Integer result = compareDay(date1, date2);
        return result != null && result > 0;
    }

    /**
     * Null when either date is null; dayEquals, dayBefore and dayAfter turn that into false.
     */
    private static Integer compareDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return null;
        }
        // Both sides are cut to midnight, so 2024-05-17 23:59 and 2024-05-17 00:00 compare equal.
        return truncateDate(date1).compareTo(truncateDate(date2));
    }

    /**
     * The end of time used for open validity ranges: 2999-12-31 00:00:00 in the server zone.
     */
    public static Date getSysMaxDate() {
        try {
            // A fixed text that always parses; the catch only meets the checked exception. A new
            // Date is built on each call.
            return parseDate(SYS_MAX_DATE, YYYY_MM_DD);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Today at 00:00 in the server zone.
     */
    public static Date getSysTimeZoneToday() {
        return truncateDate(new Date());
    }

    public static Date getFirstDayOfCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getSysTimeZoneToday());
        // The time is already 00:00 from getSysTimeZoneToday, so only the day has to be set.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getFirstDayOfCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getSysTimeZoneToday());
        // Day 1 of the year at 00:00, because the time was cleared beforehand.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /**
     * The id of the server time zone, for example "Asia/Shanghai".
     */
    public static String getServerTimeZone() {
        // Reflects TimeZone.getDefault(), the zone every method here uses when none is passed.
        return TimeZone.getDefault().getID();
    }
}
