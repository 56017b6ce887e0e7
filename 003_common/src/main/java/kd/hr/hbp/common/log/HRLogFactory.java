package kd.hr.hbp.common.log;

import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.common.log.impl.HRLogORMImpl;
import kd.sdk.annotation.SdkPublic;

/**
 * The Class HRLogFactory.
 */
@SdkPublic
public class HRLogFactory {

    /** The log map. */
    private static final ConcurrentHashMap<String, HRLog> logMap = new ConcurrentHashMap<>();

    /**
     * Instantiates a new HR log factory.
     */
    private HRLogFactory() {

    }

    /**
     * Gets the HR logger.
     *
     * @param logTablename the log tablename
     * @param className    the class name
     * @return the HR logger
     */
    public static HRLog getLog(final String logTablename, final String className) {
        return getLogInstance(logTablename, className);
    }

    /**
     * Gets the HR logger.
     *
     * @param logTablename the log tablename
     * @param clazz        the class
     * @return the HR logger
     */
    public static HRLog getLog(final String logTablename, final Class<?> clazz) {
        // clazz must not be null; its fully qualified name serves as the className.
        return getLogInstance(logTablename, clazz.getName());
    }

    /**
     * Gets the cached HR logger, creating it if absent.
     *
     * @param logTablename the log tablename
     * @param className    the class name
     * @return the HR logger
     */
    private static HRLog getLogInstance(final String logTablename, final String className) {
        // The cache key is the plain concatenation, so ("ab","c") and ("a","bc") map to the same
        // logger.
        HRLog hrLogger = logMap.get(logTablename + className);
        if (hrLogger == null) {
            hrLogger = new HRLogORMImpl(logTablename, className);
            // putIfAbsent settles races: concurrent first calls may each build an instance, but
            // all of them get the one that was stored first.
            final HRLog oldLogger = logMap.putIfAbsent(logTablename + className, hrLogger);
            if (oldLogger != null) {
                hrLogger = oldLogger;
            }
        }
        return hrLogger;
    }
}
