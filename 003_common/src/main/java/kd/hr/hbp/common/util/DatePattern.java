/*
 * Enumerates SimpleDateFormat-style pattern strings, each constant holding its pattern text, and
 * offers a reverse lookup from that text to the constant. The lookup map is built once when the
 * enum class initializes and is keyed by getValue. getPattern therefore matches only the exact
 * text, including case and separators.
 */
package kd.hr.hbp.common.util;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 时间格式
 *
 */
public enum DatePattern {
    /**
     * Constants are grouped by separator: hyphenated forms first, then mostly slash forms, then
     * digit-only forms, then time-only and month-day forms, and last the textual and ISO-style
     * forms.
     */
    YYYY("yyyy"),
    YYYY_MM("yyyy-MM"),
    YY_MM("yy-MM"),
    YY_MM_DD("yy-MM-dd"),
    YYYY_MM_DD("yyyy-MM-dd"),
    YYYY_MM_DD_HH_MM("yyyy-MM-dd HH:mm"),
    YY_MM_DD_HH_MM_SS("yy-MM-dd HH:mm:ss"),
    YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
    YY_MM_DD_HH_MM_MS("yy-MM-dd HH:mm:ss.SSS"),
    YYYY_MM_DD_HH_MM_MS("yyyy-MM-dd HH:mm:ss.SSS"),

    YYYY_MM_EN("yyyy/MM"),
    YYYY_MM_DD_EN("yyyy/MM/dd"),
    /**
     * Although it sits among the slash forms, this pattern puts a hyphen between year and month
     * and a slash before the day.
     */
    YY_MM_DD_EN2("yy-MM/dd"),

    YYYY_MM_DD_HH_MM_EN("yyyy/MM/dd HH:mm"),
    YYYY_MM_DD_HH_MM_SS_EN("yyyy/MM/dd HH:mm:ss"),
    YY_MM_DD_HH_MM_SS_EN("yy/MM/dd HH:mm:ss"),
    YY_MM_DD_HH_MM_SS_EN2("yy/MM/dd HH-mm-ss"),
    YYYY_MM_DD_HH_MM_MS_EN("yyyy/MM/dd HH:mm:ss.SSS"),

    YYYY_MM_PURE("yyyyMM"),
    YYYY_MM_DD_PURE("yyyyMMdd"),
    YYYY_MM_DD_HH_MM_PURE("yyyyMMddHHmm"),
    YYYY_MM_DD_HH_MM_SS_PURE("yyyyMMddHHmmss"),
    YYYY_MM_DD_HH_MM_MS_PURE("yyyyMMddHHmmssSSS"),

    HH_MM("HH:mm"),
    HH_MM_SS("HH:mm:ss"),
    HH_MM_SS_PURE("HHmmss"),

    MM_DD("MM-dd"),
    MM_DD_HH_MM("MM-dd HH:mm"),
    MM_DD_HH_MM_SS("MM-dd HH:mm:ss"),
    MM_DD_EN("MM/dd"),
    MM_DD_HH_MM_EN("MM/dd HH:mm"),
    MM_DD_HH_MM_SS_EN("MM/dd HH:mm:ss"),

    /**
     * HTTP Header规范中日期类型的格式如下:
     * EEE：星期几（简写，即Mon）
     * dd：月份中的日期
     * MMM：文本形式的月份（简写，即Apr）
     * yyyy：4 位数的年份
     * HH：小时（0-23）
     * mm：分钟
     * ss：秒钟
     * z：时区（text，即Greenwich Mean Time）
     */
    HTTP_DATETIME("EEE, dd MMM yyyy HH:mm:ss z"),
    /**
     * JDK默认的日期字符串格式
     * EEE MMM dd HH:mm:ss zzz yyyy
     * 例：Wed Apr 08 14:19:39 CST 2015
     */
    JDK_DATETIME("EEE MMM dd HH:mm:ss zzz yyyy"),
    /**
     * UTC 世界标准时间
     * 中国的时间是 世界标准时间(UTC+8)
     * UTC 对应的正则表达式:[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z
     */
    UTC("yyyy-MM-dd'T'HH:mm:ss'Z'"),

    /**
     * UTC 带时区的，到秒
     */
    UTC_WITH_ZONE_OFFSET("yyyy-MM-dd'T'HH:mm:ssZ"),

    /**
     * 带毫秒的UTC
     */
    UTC_MS("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),

    /**
     * 带时区的UTC,到毫秒
     */
    UTC_MS_WITH_ZONE_OFFSET("yyyy-MM-dd'T'HH:mm:ss.SSSZ");


    private final String value;
    /**
     * Maps pattern text to its constant; it is only read after static initialization.
     */
    private static final Map<String, DatePattern> cacheMap;

    static {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so every constant's
        // pattern text must be distinct or the enum class fails to initialize.
        cacheMap = Arrays.stream(DatePattern.values()).collect(Collectors.toMap(DatePattern::getValue, Function.identity()));
    }

    DatePattern(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unknown text raises UnsupportedOperationException instead of returning null. For example,
     * "yyyy-MM-dd" gives YYYY_MM_DD, while "YYYY-MM-DD" throws.
     */
    public static DatePattern getPattern(String datePattern) {
        DatePattern resultDatePattern = cacheMap.get(datePattern);
        if (resultDatePattern == null) {
            throw new UnsupportedOperationException(String.format("datePattern[%s] is Unsupported", datePattern));
        }
        return resultDatePattern;
    }
}
