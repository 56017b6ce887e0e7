/*
 * Parses and formats dates with SimpleDateFormat instances kept one per thread and re-patterned on
 * every use, with lenient parsing off so out-of-range fields fail. parseDate2YYYYMM, parseDate and
 * parseDateTime guess a pattern from loose input. They judge all-digit strings by length, and
 * other strings, after normalize unifies their separators, by where the first hyphen falls.
 * stringToDate and dateToString swallow errors and return null, while parseDate with a pattern
 * passes ParseException on. getIntervalDays builds on the null-returning pair.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 时间工具类
 *
 */
public class DateUtils {

    private static final Log LOGGER = LogFactory.getLog(HRDateTimeUtils.class);

    /**
     * Holds the calling thread's formatter, because SimpleDateFormat keeps parse state and cannot
     * be shared between threads.
     */
    private static final ThreadLocal<SimpleDateFormat> threadLocal = new ThreadLocal<>();

    private static final Object object = new Object();

    private DateUtils() {
    }

    /**
     * Creates the thread's formatter on first use with lenient parsing off, so a date like
     * 2023-02-30 is rejected. It applies the requested pattern on every call, so the returned
     * instance is only valid until the same thread asks for another pattern.
     */
    private static SimpleDateFormat getDateFormat(String pattern) throws RuntimeException {
        SimpleDateFormat dateFormat = threadLocal.get();
        synchronized (object) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setLenient(false);
                threadLocal.set(dateFormat);
            }
        }
        dateFormat.applyPattern(pattern);
        return dateFormat;
    }

    /**
     * 判断字符串是不是支持的日期格式
     *
     * @param date 日期格式字符串
     * @return true，是；false，否
     */
    public static boolean isDate(String date) {
        // Checks a pattern string, not a date. Null and any pattern getPattern refuses yield false.
        boolean isDate = false;
        try {
            if (date != null && DatePattern.getPattern(date) != null) {
                isDate = true;
            }
        } catch (UnsupportedOperationException e) {
            // 不支持的日期格式
        }
        return isDate;
    }

    /**
     * The error offset -1 means that no position in the input is reported.
     */
    private static void throwParseException() throws ParseException {
        throw new ParseException("can not understand your format", -1);
    }

    /**
     * Blank input gives "". The input is split on single spaces into a date part and an optional
     * time part. More than two pieces, for example from a double space, or any time part when
     * isDate is true, throws ParseException. In the date part, slashes, dots and the listed unit
     * characters become hyphens, and the day unit is dropped unless isMonth is true. In the time
     * part, hyphens and unit characters become colons. For example, "2023/05/06 10-20-30" becomes
     * "2023-05-06 10:20:30".
     */
    private static String normalize(String dateStr, boolean isDate, boolean isMonth) throws ParseException {
        if (StringUtils.isBlank(dateStr)) {
            return "";
        }
        String[] dateAndTime = dateStr.split(" ");
        int size = dateAndTime.length;
        if (size >= 1 && size <= 2) {
            if (isDate && size == 2) {
                throwParseException();
            }
        } else {
            throwParseException();
        }

        StringBuilder builder = new StringBuilder();
        String datePart = dateAndTime[0].replaceAll("[/.\\u5e74\\u6708]", "-");
        if (!isMonth) {
            datePart = datePart.replaceAll("\\u65e5", "");
        }
        builder.append(datePart);
        if (size == 2) {
            builder.append(' ');
            String timePart = dateAndTime[1].replaceAll("[-\\u65f6\\u5206]", ":");
            timePart = timePart.replaceAll("\\u79d2", "");
            builder.append(timePart);
        }

        return builder.toString();
    }

    /**
     * Blank input gives null. A digit-only string must have six characters and is read as yyyyMM,
     * for example 202305. Other input is normalized and read as yy-MM when the first hyphen is at
     * index 2, or as yyyy-MM at index 4, so "2023/05" becomes "2023-05". Anything else, including
     * input with a time part, throws ParseException.
     */
    public static Date parseDate2YYYYMM(String dateStr) throws ParseException {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }

        int length = dateStr.length();
        if (StringUtils.isNumeric(dateStr)) {
            if (length == 6) {
                return parseDate(dateStr, DatePattern.YYYY_MM_PURE);
            } else {
                throw new ParseException("can not understand your format", -1);
            }
        } else {
            dateStr = normalize(dateStr, true, true);
            int indexHyphenFirst = dateStr.indexOf("-");
            if (indexHyphenFirst == 2) {
                return parseDate(dateStr, DatePattern.YY_MM);
            } else if (indexHyphenFirst == 4) {
                return parseDate(dateStr, DatePattern.YYYY_MM);
            }
        }

        throw new ParseException("can not understand your format", -1);
    }

    /**
     * Follows the same scheme for full dates. Eight digits are read as yyyyMMdd, for example
     * 20230506. Otherwise the first hyphen's index chooses yy-MM-dd or yyyy-MM-dd. normalize is
     * called with isDate set to true, so input with a time part throws.
     */
    public static Date parseDate(String dateStr) throws ParseException {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }

        int length = dateStr.length();
        if (StringUtils.isNumeric(dateStr)) {
            if (length == 8) {
                return parseDate(dateStr, DatePattern.YYYY_MM_DD_PURE);
            } else {
                throw new ParseException("can not understand your format", -1);
            }
        } else {
            dateStr = normalize(dateStr, true, false);
            int indexHyphenFirst = dateStr.indexOf("-");
            if (indexHyphenFirst == 2) {
                return parseDate(dateStr, DatePattern.YY_MM_DD);
            } else if (indexHyphenFirst == 4) {
                return parseDate(dateStr, DatePattern.YYYY_MM_DD);
            }
        }

        throw new ParseException("can not understand your format", -1);
    }

    /**
     * Digit-only input of 12, 14 or 17 characters is read to the minute, second or millisecond.
     * Other input is normalized with a time part allowed and must include seconds. A bare date or
     * a minute-only time fails in SimpleDateFormat with ParseException.
     */
    public static Date parseDateTime(String dateStr) throws ParseException {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }

        int length = dateStr.length();
        if (StringUtils.isNumeric(dateStr)) {
            if (length == 12) {
                return parseDate(dateStr, DatePattern.YYYY_MM_DD_HH_MM_PURE);
            } else if (length == 14) {
                return parseDate(dateStr, DatePattern.YYYY_MM_DD_HH_MM_SS_PURE);
            } else if (length == 17) {
                return parseDate(dateStr, DatePattern.YYYY_MM_DD_HH_MM_MS_PURE);
            } else {
                throw new ParseException("can not understand your format", -1);
            }
        } else {
            dateStr = normalize(dateStr, false, false);
            int indexHyphenFirst = dateStr.indexOf("-");
            if (indexHyphenFirst == 2) {
                // With a two-digit year, the millisecond dot sits at index 17, as in "23-05-06
                // 10:20:30.123". A dot anywhere else throws.
                int indexDot = dateStr.indexOf(".");
                if (indexDot == 17) {
                    return parseDate(dateStr, DatePattern.YY_MM_DD_HH_MM_MS);
                } else if (indexDot > -1) {
                    throw new ParseException("can not understand your format", -1);
                } else {
                    return parseDate(dateStr, DatePattern.YY_MM_DD_HH_MM_SS);
                }
            } else if (indexHyphenFirst == 4) {
                // With a four-digit year, the millisecond dot sits at index 19, as in "2023-05-06
                // 10:20:30.123".
                int indexDot = dateStr.indexOf(".");
                if (indexDot == 19) {
                    return parseDate(dateStr, DatePattern.YY_MM_DD_HH_MM_MS);
                } else if (indexDot > -1) {
                    throw new ParseException("can not understand your format", -1);
                } else {
                    return parseDate(dateStr, DatePattern.YYYY_MM_DD_HH_MM_SS);
                }
            }
        }

        throw new ParseException("can not understand your format", -1);
    }

    /**
     * 将字符串解析为日期
     *
     * @param date        数据日期格式
     * @param datePattern 格式类型
     * @return Date对象，date为null时返回null
     */
    public static Date parseDate(String date, DatePattern datePattern) throws ParseException {
        // A null date gives null, and a null datePattern throws NullPointerException.
        // DateFormat.parse reads from the start and stops where the pattern ends, so trailing text
        // such as the "x" in "2023-05-06x" is ignored under yyyy-MM-dd.
        Date myDate = null;
        if (date != null) {
            // 这里抛出底层ParseException异常供业务方处理
            myDate = getDateFormat(datePattern.getValue()).parse(date);
        }
        return myDate;
    }

    /**
     * stringToDate:(将字符串转换为日期). <br/>
     *
     * @param date string类型日期
     * @return Date对象
     */
    public static Date stringToDate(String date) {
        // Reads yyyy-MM-dd. Unreadable or null input returns null instead of throwing.
        return stringToDate(date, DatePattern.YYYY_MM_DD);
    }

    /**
     * stringToDate:(将字符串转换为日期). <br/>
     *
     * @param date        string类型日期
     * @param datePattern 日期格式
     * @return Date对象
     */
    private static Date stringToDate(String date, String datePattern) {
        Date myDate = null;
        if (date != null) {
            try {
                // Any exception, ParseException included, is swallowed and yields null, so a
                // caller sees bad text and null input the same way.
                myDate = getDateFormat(datePattern).parse(date);
            } catch (Exception e) {
                // 不采取抛出异常的方式
            }
        }
        return myDate;
    }

    /**
     * stringToDate:(将字符串转换为日期). <br/>
     *
     * @param date        string类型日期
     * @param datePattern 日期格式
     * @return Date对象
     */
    public static Date stringToDate(String date, DatePattern datePattern) {
        Date myDate = null;
        // A null pattern yields null without parsing.
        if (datePattern != null) {
            myDate = stringToDate(date, datePattern.getValue());
        }
        return myDate;
    }

    /**
     * dateToString:(将日期转换为字符串). <br/>
     *
     * @param date        日期对象
     * @param datePattern 日期格式
     * @return 字符串日期
     */
    private static String dateToString(Date date, String datePattern) {
        String dateString = null;
        if (date != null) {
            try {
                // Failures are swallowed here too, so a null date or a formatting error both give
                // null.
                dateString = getDateFormat(datePattern).format(date);
            } catch (Exception e) {
                // 不采取抛出异常的方式
            }
        }
        return dateString;
    }

    /**
     * dateToString:(将日期转换为字符串). <br/>
     *
     * @param date        日期对象
     * @param datePattern 日期格式
     * @return 字符串日期
     */
    public static String dateToString(Date date, DatePattern datePattern) {
        String dateString = null;
        if (datePattern != null) {
            dateString = dateToString(date, datePattern.getValue());
        }
        return dateString;
    }

    /**
     * stringToString:(字符串类型日期转字符串类型另一种形态的日期). <br/>
     *
     * @param date           string类型日期
     * @param oldDatePattern 日期格式
     * @param newDatePattern 新日期格式
     * @return 字符串日期
     */
    private static String stringToString(String date, String oldDatePattern, String newDatePattern) {
        // Parses with the old pattern and formats with the new one, so "2023-05-06" under
        // yyyy-MM-dd becomes "20230506" under yyyyMMdd. If parsing fails, the null date makes the
        // result null.
        return dateToString(stringToDate(date, oldDatePattern), newDatePattern);
    }

    /**
     * stringToString:(字符串类型日期转字符串类型另一种形态的日期). <br/>
     *
     * @param date           string类型日期
     * @param oldDatePattern 日期格式
     * @param newDatePattern 新日期格式
     * @return 字符串日期
     */
    public static String stringToString(String date, DatePattern oldDatePattern, DatePattern newDatePattern) {
        String dateString = null;
        if (oldDatePattern != null && newDatePattern != null) {
            dateString = stringToString(date, oldDatePattern.getValue(), newDatePattern.getValue());
        }
        return dateString;
    }

    /**
     * 获取日期字符串
     *
     * @param date 日期
     * @return 字符串，yyyy-MM-dd格式
     */
    public static String getDate(Date date) {
        return dateToString(date, DatePattern.YYYY_MM_DD);
    }

    /**
     * 获取时间字符串
     *
     * @param date 日期
     * @return 字符串，HH:mm:ss格式
     */
    public static String getTime(Date date) {
        return dateToString(date, DatePattern.HH_MM_SS);
    }

    /**
     * 获取两个时间间隔天数
     *
     * @param date      日期string
     * @param otherDate 日期string
     * @return 天数
     */
    public static int getIntervalDays(String date, String otherDate) {
        // Both strings are read as yyyy-MM-dd. An unreadable one becomes null, so the result is
        // -1.
        return getIntervalDays(stringToDate(date), stringToDate(otherDate));
    }

    /**
     * 获取两个时间间隔天数
     *
     * @param date      日期
     * @param otherDate 日期
     * @return 天数，任一日期无效时返回-1
     */
    public static int getIntervalDays(Date date, Date otherDate) {
        // -1 marks an invalid date, which is also the result when either Date is null.
        int num = -1;
        // Round-trips each date through yyyy-MM-dd text to drop the time of day. 2023-05-06 23:59
        // and 2023-05-07 00:01 are therefore one day apart, not zero.
        Date dateTmp = stringToDate(getDate(date), DatePattern.YYYY_MM_DD);
        Date otherDateTmp = stringToDate(getDate(otherDate), DatePattern.YYYY_MM_DD);
        if ((dateTmp != null) && (otherDateTmp != null)) {
            // The difference is absolute, so argument order does not matter. Integer division
            // drops partial days, so a 23-hour gap between two midnights across a daylight-saving
            // change counts as 0 days.
            long time = Math.abs(dateTmp.getTime() - otherDateTmp.getTime());
            num = (int) (time / (24 * 60 * 60 * 1000));
        }
        return num;
    }

}
