/*
 * Writes per-request query trace messages into an HR log entity, but only while an enabled
 * tracking config sits on the current thread. A caller first runs initTrackConfig, which reads a
 * JSON config from the application cache under the business id and current user and stores it in a
 * ThreadLocal. Each info or error call then checks that config, builds a prefix with a timestamp,
 * the calling class, method, line and trace id, fills "{}" placeholders through SLF4J's
 * MessageFormatter, and writes one record through HRLog. With no enabled config, a call writes
 * nothing and hands the message back untouched. Failures while writing are caught and sent to the
 * platform logger, so logging never throws into the caller.
 */
package kd.hr.hbp.business.service.complexobj.tracker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.slf4j.helpers.MessageFormatter;

public class HRQueryLog {
    /**
     * Used only to record exceptions raised while building or writing a trace record.
     */
    private static final Log logger = LogFactory.getLog(HRQueryLog.class);

    private static final String YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String INFO = " INFO ";
    private static final String ERROR = " ERROR ";
    /**
     * Per-thread config. It is cleared at the start of each initTrackConfig call, so a pooled
     * thread does not keep a config from an earlier request.
     */
    private static final ThreadLocal<HRQueryTrackConfig> current = new ThreadLocal<>();
    /**
     * Cache region name used both for reading configs and for removing disabled ones.
     */
    private static final String HR_REPORT_APP = "HRPTMC";
    private static final String SPLIT_SYMBOL = ":";

    /**
     * Any config already on the thread is cleared first, so ids of zero or below leave none. The
     * cache key is "bizDataId:userId", e.g. 1001 and user 42 give "1001:42".
     */
    public static void initTrackConfig(long bizDataId) {
        current.remove();
        if (bizDataId <= 0L) {
            return;
        }
        // The user id is part of the cache key, so two users tracking the same business id get
        // separate configs.
        long currUserId = RequestContext.get().getCurrUserId();
        String configCacheId = bizDataId + SPLIT_SYMBOL + currUserId;
        String trackConfigStr = HRAppCache.get(HR_REPORT_APP).get(configCacheId, String.class);
        if (HRStringUtils.isEmpty(trackConfigStr)) {
            return;
        }
        // The stored bizDataId must be a decimal long string, or Long.parseLong below throws
        // NumberFormatException out of this method.
        HRQueryTrackConfig trackConfig = SerializationUtils.fromJsonString(trackConfigStr, HRQueryTrackConfig.class);
        // A config stored for a different id is ignored, and the thread is left with no config.
        if (bizDataId == Long.parseLong(trackConfig.getBizDataId())) {
            if (trackConfig.isEnable()) {
                current.set(trackConfig);
            } else {
                // Removing a disabled config from the cache makes later calls with the same key
                // stop at the empty check above.
                HRAppCache.get(HR_REPORT_APP).remove(configCacheId);
                current.remove();
            }
        }
    }

    /**
     * With no formatting, this returns the caller's message as given, even when a prefixed record
     * is written.
     */
    public static String info(String message) {
        return outputString(message, INFO);
    }

    public static String info(String message, Object paramOne) {
        return outputString(message, INFO, paramOne);
    }

    public static String info(String message, Object paramOne, Object paramTwo) {
        return outputString(message, INFO, paramOne, paramTwo);
    }

    /**
     * Java prefers the fixed one- and two-argument overloads, so only three or more params, or an
     * explicit array, reach this one.
     */
    public static String info(String message, Object... params) {
        return outputString(message, INFO, params);
    }

    public static String error(String message) {
        return outputString(message, ERROR);
    }

    public static String error(String message, Object paramOne) {
        return outputString(message, ERROR, paramOne);
    }

    public static String error(String message, Object paramOne, Object paramTwo) {
        return outputString(message, ERROR, paramOne, paramTwo);
    }

    public static String error(String message, Object... params) {
        return outputString(message, ERROR, params);
    }

    /**
     * A null message is passed on, so this returns null whether or not a record is written.
     */
    public static String error(Throwable throwable) {
        return outputThrowable(null, throwable);
    }

    public static String error(String message, Throwable throwable) {
        return outputThrowable(message, throwable);
    }

    /**
     * The prefixed text goes only to the log record; the original message is returned.
     */
    private static String outputString(String message, String type) {
        if (isDisableOutputLog() || HRStringUtils.isEmpty(message)) {
            return message;
        }
        try {
            HRQueryMethodInfo queryMethodInfo = getCurrentMethodInfo();
            String curMethodStr = getCurrentMethodTraceString(queryMethodInfo, type);
            outputHRReportLog(queryMethodInfo, curMethodStr + message);
        } catch (Exception e) {
            // Only the exception's message is kept, and the caller still receives its message.
            logger.info(e.getMessage());
        }
        return message;
    }

    private static String outputString(String message, String type, Object paramOne) {
        if (isDisableOutputLog() || HRStringUtils.isEmpty(message)) {
            return message;
        }
        try {
            HRQueryMethodInfo queryMethodInfo = getCurrentMethodInfo();
            String curMethodStr = getCurrentMethodTraceString(queryMethodInfo, type);
            // The prefix is joined before formatting, so placeholders are filled in order across
            // the whole text; e.g. "rows {}" with 3 becomes "<prefix> INFO :rows 3".
            message = MessageFormatter.arrayFormat(curMethodStr + message,
                    new Object[] { paramOne }).getMessage();
            // Unlike the no-argument variant, the returned string is this formatted, prefixed
            // text.
            outputHRReportLog(queryMethodInfo, message);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return message;
    }

    private static String outputString(String message, String type, Object paramOne, Object paramTwo) {
        if (isDisableOutputLog() || HRStringUtils.isEmpty(message)) {
            return message;
        }
        try {
            HRQueryMethodInfo queryMethodInfo = getCurrentMethodInfo();
            String curMethodStr = getCurrentMethodTraceString(queryMethodInfo, type);
            message = MessageFormatter.arrayFormat(curMethodStr + message,
                    new Object[] { paramOne, paramTwo }).getMessage();
            outputHRReportLog(queryMethodInfo, message);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return message;
    }

    private static String outputString(String message, String type, Object... params) {
        if (isDisableOutputLog() || HRStringUtils.isEmpty(message)) {
            return message;
        }
        try {
            HRQueryMethodInfo queryMethodInfo = getCurrentMethodInfo();
            String curMethodStr = getCurrentMethodTraceString(queryMethodInfo, type);
            message = MessageFormatter.arrayFormat(curMethodStr + message, params).getMessage();
            outputHRReportLog(queryMethodInfo, message);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return message;
    }

    /**
     * Reads current without a null check, so it must only run after isDisableOutputLog has
     * returned false on this thread.
     */
    private static void outputHRReportLog(HRQueryMethodInfo methodInfo, String msg) {
        HRLog hrLog = HRLogFactory.getLog(current.get().getLogEntity(), HRQueryLog.class);
        DynamicObject dynamicObject = hrLog.getDynamicObject();
        // The business id fills both bizobjid and opname, while opdesc holds the request trace id.
        String bizDataId = current.get().getBizDataId();
        dynamicObject.set("bizobjid", bizDataId);
        dynamicObject.set("opdesc", RequestContext.get().getTraceId());
        dynamicObject.set("opname", bizDataId);
        dynamicObject.set("classname", methodInfo.getClassName());
        dynamicObject.set("methodname", methodInfo.getMethodName());
        dynamicObject.set("userid", RequestContext.get().getCurrUserId());
        dynamicObject.set("opdate", new Date());
        // logmessage holds the method info's string form; logmessage_tag holds the full prefixed
        // text.
        dynamicObject.set("logmessage", methodInfo.toString());
        dynamicObject.set("logmessage_tag", msg);
        hrLog.info(dynamicObject);
    }

    /**
     * An empty or null message is still written here, since only the stack trace is required.
     */
    private static String outputThrowable(String message, Throwable throwable) {
        if (isDisableOutputLog()) {
            return message;
        }
        try {
            HRQueryMethodInfo queryMethodInfo = getCurrentMethodInfo();
            String curMethodStr = getCurrentMethodTraceString(queryMethodInfo, ERROR);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // A null throwable fails here; the catch below logs it and no record is written.
            throwable.printStackTrace(new PrintStream(outputStream));
            String throwableMsg;
            if (HRStringUtils.isEmpty(message)) {
                // With no message the text reads "<prefix> ERROR ::" followed by the stack trace,
                // because the prefix already ends with a colon.
                throwableMsg = curMethodStr + SPLIT_SYMBOL + outputStream.toString();
            } else {
                throwableMsg = curMethodStr + message + SPLIT_SYMBOL + outputStream.toString();
            }
            outputHRReportLog(queryMethodInfo, throwableMsg);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return message;
    }

    /**
     * Lets callers skip building expensive message arguments when nothing would be written.
     */
    public static boolean isEnableOutputLog() {
        return !isDisableOutputLog();
    }

    private static boolean isDisableOutputLog() {
        HRQueryTrackConfig trackConfig = current.get();
        // A missing config and a disabled one both count as tracking off.
        return trackConfig == null || !trackConfig.isEnable();
    }

    private static String getCurrentMethodTraceString(HRQueryMethodInfo queryMethodInfo, String type) {
        StringBuilder stringBuilder = new StringBuilder();
        // Produces "<timestamp>[pkg.Foo.bar(57)/traceId:<id>/time:<millis>] INFO :", the same form
        // used for ERROR.
        stringBuilder.append(HRDateTimeUtils.format(new Date(), YYYY_MM_DD_HH_MM_SS_SSS))
                .append("[")
                .append(queryMethodInfo.getClassName())
                .append(".")
                .append(queryMethodInfo.getMethodName())
                .append("(").append(queryMethodInfo.getLineNumber())
                .append(")").append("/traceId:")
                .append(RequestContext.get().getTraceId())
                .append("/time:").append(System.currentTimeMillis())
                .append("]").append(type).append(":");
        return stringBuilder.toString();
    }

    private static HRQueryMethodInfo getCurrentMethodInfo() {
        HRQueryMethodInfo queryMethodInfo = new HRQueryMethodInfo();
        // Frame 0 is getStackTrace, 1 this method, 2 outputString or outputThrowable, 3 the public
        // info or error method; adding or removing a wrapper layer shifts the index and records
        // the wrong caller.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // index 4 is the code that called the public info/error method
        StackTraceElement stElement = stackTraceElements[4];
        queryMethodInfo.setClassName(stElement.getClassName());
        queryMethodInfo.setMethodName(stElement.getMethodName());
        // StackTraceElement gives a negative line number when none is available, and that value is
        // printed as is.
        queryMethodInfo.setLineNumber(stElement.getLineNumber());
        return queryMethodInfo;
    }
}
