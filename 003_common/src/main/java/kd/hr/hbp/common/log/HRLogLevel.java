package kd.hr.hbp.common.log;

import java.io.Serializable;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * The Class HRLogLevel.
 */
@SdkPublic
public final class HRLogLevel implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 9198196511745135719L;

    /** The level int. */
    public final int levelInt;

    /** The level str. */
    public final String levelStr;

    /** The Constant OFF. */
    public static final HRLogLevel OFF = new HRLogLevel(Integer.MAX_VALUE, "OFF");

    /** The Constant ERROR. */
    public static final HRLogLevel ERROR = new HRLogLevel(40000, "ERROR");

    /** The Constant WARN. */
    public static final HRLogLevel WARN = new HRLogLevel(30000, "WARN");

    /** The Constant INFO. */
    public static final HRLogLevel INFO = new HRLogLevel(20000, "INFO");

    /** The Constant DEBUG. */
    public static final HRLogLevel DEBUG = new HRLogLevel(10000, "DEBUG");

    /** The Constant TRACE. */
    public static final HRLogLevel TRACE = new HRLogLevel(5000, "TRACE");

    /** The Constant ALL. */
    public static final HRLogLevel ALL = new HRLogLevel(Integer.MIN_VALUE, "ALL");

    /** The level case insen map. */
    private static final Map<String, HRLogLevel> levelCaseInsenMap = new CaseInsensitiveMap(8);
    static {
        levelCaseInsenMap.put("OFF", OFF);
        levelCaseInsenMap.put("ERROR", ERROR);
        levelCaseInsenMap.put("WARN", WARN);
        levelCaseInsenMap.put("INFO", INFO);
        levelCaseInsenMap.put("DEBUG", DEBUG);
        levelCaseInsenMap.put("TRACE", TRACE);
        levelCaseInsenMap.put("ALL", ALL);
    }

    /**
     * Instantiates a new HR logger level.
     *
     * @param levelInt  the level int
     * @param levelStr  the level str
     */
    private HRLogLevel(final int levelInt, final String levelStr) {
        this.levelInt = levelInt;
        this.levelStr = levelStr;
    }

    /**
     * Translate the String to HR logger level.
     *
     * @param levelValue the level value
     * @param defaultLevel the default level
     * @return the HR logger level
     */
    public static HRLogLevel toLevel(final String levelValue, final HRLogLevel defaultLevel) {
        // A null or unknown name returns defaultLevel, which may itself be null.
        return levelValue == null ? defaultLevel : levelCaseInsenMap.getOrDefault(levelValue, defaultLevel);
    }

    /**
     *
     * To level.
     *
     * @param levelValue
     *            the level value
     * @return the HR logger level
     */
    public static HRLogLevel toLevel(final String levelValue) {
        // Unknown or null names fall back to INFO.
        return toLevel(levelValue, INFO);
    }
}
