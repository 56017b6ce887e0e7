package kd.hr.hbp.common.log;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * The Interface HRLog.
 */
@SdkPublic
public interface HRLog {

    /** The id. */
    String ID_2 = "id";

    /** The log id. */
    String LOG_ID = "logid";

    /** The log level. */
    String LOG_LEVEL = "loglevel";

    /** The class name. */
    String CLASS_NAME = "classname";

    /** The process id. */
    String PROCESS_ID = "processid";

    /** The process type. */
    String PROCESS_TYPE = "processtype";

    /** The parent id. */
    String PARENT_ID = "parentid";

    /** The user name. */
    String USER_NAME = "username";

    /** The op name. */
    String OP_NAME = "opname";

    /** The op desc. */
    String OP_DESC = "opdesc";

    /** The log message. */
    String LOG_MESSAGE = "logmessage";

    /** The date. */
    String OP_DATE = "opdate";

    /**
     * Checks if is trace enabled.
     *
     * @return true, if is trace enabled
     */
    boolean isTraceEnabled();

    /**
     * Trace, level=TRACE.
     *
     * @param logData the log data
     * @return the long
     */
    long trace(DynamicObject logData);

    /**
     * Trace, level=TRACE.
     *
     * @param opname the opname 操作事件
     * @param opdesc the opdesc 操作事件描述
     * @param logmsg the logmsg 日志内容
     * @return the long
     */
    long trace(String opname, String opdesc, String logmsg);

    /**
     * Checks if is debug enabled.
     *
     * @return true, if is debug enabled
     */
    boolean isDebugEnabled();

    /**
     * Debug, level = DEBUG.
     *
     * @param logData the log data
     * @return the long
     */
    long debug(DynamicObject logData);

    /**
     * Debug, level = DEBUG.
     *
     * @param opname the opname 操作事件
     * @param opdesc the opdesc 操作事件描述
     * @param logmsg the logmsg 日志内容
     * @return the long
     */
    long debug(String opname, String opdesc, String logmsg);

    /**
     * Checks if is info enabled.
     *
     * @return true, if is info enabled
     */
    boolean isInfoEnabled();

    /**
     * Info, level = INFO.
     *
     * @param logData the log data
     * @return the long
     */
    long info(DynamicObject logData);

    /**
     * Info, level = INFO.
     *
     * @param opname the opname 操作事件
     * @param opdesc the opdesc 操作事件描述
     * @param logmsg the logmsg 日志内容
     * @return the long
     */
    long info(String opname, String opdesc, String logmsg);

    /**
     * Checks if is warn enabled.
     *
     * @return true, if is warn enabled
     */
    boolean isWarnEnabled();

    /**
     * Warn, level = WARN.
     *
     * @param logData the log data
     * @return the long
     */
    long warn(DynamicObject logData);

    /**
     * Warn, level = WARN.
     *
     * @param opname the opname 操作事件
     * @param opdesc the opdesc 操作事件描述
     * @param logmsg the logmsg 日志内容
     * @return the long
     */
    long warn(String opname, String opdesc, String logmsg);

    /**
     * Checks if is error enabled.
     *
     * @return true, if is error enabled
     */
    boolean isErrorEnabled();

    /**
     * Error, level = ERROR.
     *
     * @param logData the log data
     * @return the long
     */
    long error(DynamicObject logData);

    /**
     * Error.
     *
     * @param opname the opname
     * @param opdesc the opdesc
     * @param logmsg the logmsg
     * @return the long
     */
    long error(String opname, String opdesc, String logmsg);

    /**
     * Gets the dynamic object.
     *
     * @return the dynamic object
     */
    DynamicObject getDynamicObject();

    /**
     * Gets the current level.
     *
     * @return the current level
     */
    HRLogLevel getCurrentHRLogLevel();

    /**
     * Query.
     *
     * @param fields the fields
     * @param filter the filter
     * @param top    the top
     * @param offset the offset
     * @return the dynamic object collection
     */
    DynamicObjectCollection query(String fields, QFilter[] filter, int top, int offset);

    /**
     * query.
     *
     * @param fields the fields
     * @param filter the filter
     * @param top    the top
     * @param offset the offset
     * @return the DataSet
     */
    DataSet queryDataSet(String fields, QFilter[] filter, int top, int offset);

    /**
     * Count.
     *
     * @param filter the filter
     * @return the int
     */
    int count(QFilter[] filter);

    /**
     * Export the current data to a file.
     *
     * @param ev           the form plugin
     * @param callBackAction the close-callback action id; the log's own entity is exported
     * @param selectFields the selectfields
     * @param filter       the filter
     * @param fileName     the filename
     */
    void export(final AbstractFormPlugin ev, String callBackAction, String selectFields, QFilter[] filter,
                String fileName);

    /**
     * Export callback.
     *
     * @param ev the ClosedCallBackEvent
     * @param v  the IFormView
     */
    void exportCallBack(final ClosedCallBackEvent ev, final IFormView v);
}
