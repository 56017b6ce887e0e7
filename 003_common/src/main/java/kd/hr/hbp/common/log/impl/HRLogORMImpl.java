/*
 * Writes HR log records into the log entity named at construction through LogORM, reads them back,
 * and runs a background job that exports them as a downloadable file. Every level method funnels
 * into the private insert chain, which fills any blank loglevel, logid and username, hands the
 * rows to a pooled thread for the actual write, and returns the primary keys already held by the
 * objects. The isXxxEnabled checks compare the current user's level from HRAppCache, or else the
 * tenant-wide level read once in the constructor, against each level's levelInt. export dispatches
 * a job form whose close event the plugin must pass to exportCallBack, which then starts the file
 * download.
 */
package kd.hr.hbp.common.log.impl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogLevel;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HRLogORMImpl implements HRLog {

    /**
     * Suffix appended to the tenant id to form the JVM system property name, so tenant "t1" reads
     * property "t1_kd.hr.log.loglevel".
     */
    private static final String KEY_LOG_LEVEL = "_kd.hr.log.loglevel";
    private final String entityName;
    private final String className;
    private final LogORM logORM;
    /**
     * Tenant-wide fallback level, read once per instance; later changes to the system property are
     * not seen by an existing instance.
     */
    private final HRLogLevel systemLogLevel;

    public HRLogORMImpl(String entityName, String className) {
        this.entityName = entityName;
        this.className = className;
        this.logORM = LogORM.create();
        String tenantId = RequestContext.get().getTenantId();
        String key = tenantId + KEY_LOG_LEVEL;
        String value = System.getProperty(key);
        // A missing property gives a null value here, and INFO is passed as the default level.
        this.systemLogLevel = HRLogLevel.toLevel(value, HRLogLevel.INFO);
    }

    @Override
    public boolean isTraceEnabled() {
        // A level enables every level whose levelInt is at or above its own; the same comparison
        // is used for all five checks.
        return getCurrentHRLogLevel().levelInt <= HRLogLevel.TRACE.levelInt;
    }

    @Override
    public long trace(DynamicObject dynamicObject) {
        // The write does not consult isTraceEnabled; the level given here only fills loglevel when
        // it is blank, and the same holds for every level method below.
        return insert(dynamicObject, HRLogLevel.TRACE);
    }

    @Override
    public long trace(final String opName, final String opDesc, final String logMessage) {
        return insert(opName, opDesc, logMessage, HRLogLevel.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return getCurrentHRLogLevel().levelInt <= HRLogLevel.DEBUG.levelInt;
    }

    @Override
    public long debug(DynamicObject dynamicObject) {
        return insert(dynamicObject, HRLogLevel.DEBUG);
    }

    @Override
    public long debug(String opName, String opDesc, String logMessage) {
        return insert(opName, opDesc, logMessage, HRLogLevel.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return getCurrentHRLogLevel().levelInt <= HRLogLevel.INFO.levelInt;
    }

    @Override
    public long info(DynamicObject dynamicObject) {
        return insert(dynamicObject, HRLogLevel.INFO);
    }

    @Override
    public long info(String opName, String opDesc, String logMessage) {
        return insert(opName, opDesc, logMessage, HRLogLevel.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return getCurrentHRLogLevel().levelInt <= HRLogLevel.WARN.levelInt;
    }

    @Override
    public long warn(DynamicObject dynamicObject) {
        return insert(dynamicObject, HRLogLevel.WARN);
    }

    @Override
    public long warn(String opName, String opDesc, String logMessage) {
        return insert(opName, opDesc, logMessage, HRLogLevel.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return getCurrentHRLogLevel().levelInt <= HRLogLevel.ERROR.levelInt;
    }

    @Override
    public long error(DynamicObject dynamicObject) {
        return insert(dynamicObject, HRLogLevel.ERROR);
    }

    @Override
    public long error(String opName, String opDesc, String logMessage) {
        return insert(opName, opDesc, logMessage, HRLogLevel.ERROR);
    }

    @Override
    public DynamicObject getDynamicObject() {
        // Builds a blank row of the log entity; the fresh long key set on it is the id that insert
        // later returns to the caller.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        final DynamicObject logDynamicObject = new DynamicObject(mainEntityType);

        logDynamicObject.getDataEntityType().getPrimaryKey()
            .setValueFast(logDynamicObject, ID.genLongId());
        logDynamicObject.set("classname", className);
        return logDynamicObject;
    }

    /**
     * 从系统缓存中，获取当前登录用户的日志级别
     *
     * @return HRLogLevel
     */
    @Override
    public HRLogLevel getCurrentHRLogLevel() {
        long userid = RequestContext.get().getCurrUserId();
        // A per-user level stored in the "HBSS" cache under "hrloglevel-" plus the user id takes
        // precedence over the tenant level.
        String level = HRAppCache.get("HBSS").get("hrloglevel-" + userid, String.class);
        if (level != null) {
            return HRLogLevel.toLevel(level);
        }
        return systemLogLevel;
    }

    @Override
    public DynamicObjectCollection query(String fieldKey, QFilter[] filters, int limit,
        int offset) {
        // Every query, queryDataSet and count call is bound to this instance's entityName, so
        // callers pass only fields, filters and paging.
        return logORM.query(entityName, fieldKey, filters, limit, offset);
    }

    @Override
    public DataSet queryDataSet(String fieldKey, QFilter[] filters, int limit, int offset) {
        return logORM.queryDataSet(entityName, fieldKey, filters, limit, offset);
    }

    @Override
    public int count(QFilter[] filters) {
        return logORM.count(entityName, filters);
    }

    /**
     * Describes a realtime job in app "hbp" that runs HRLogExportTask as the current user;
     * Long.parseLong throws NumberFormatException if the user id is not numeric.
     */
    private JobInfo getJobInfo(String fileName) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hbp");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(
            ResManager.loadKDString("日志下载[%s]", "HRLogORMImpl_1", "hrmp-hbp-common", fileName));
        jobInfo.setTaskClassname("kd.hr.hbp.common.log.HRLogExportTask");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        return jobInfo;
    }

    /**
     * 日志导出
     *
     * @param plugin
     * @param callBackAction
     * @param selectProperties
     * @param qFilters
     * @param fileName
     */
    @Override
    public void export(AbstractFormPlugin plugin, String callBackAction, String selectProperties,
        QFilter[] qFilters, String fileName) {

        // Missing plugin, callback action, field list or file name makes the export a silent
        // no-op, while null qFilters are allowed and export without filters.
        if (plugin == null || StringUtils.isEmpty(callBackAction)
            || StringUtils.isEmpty(selectProperties) || StringUtils.isEmpty(fileName)) {
            return;
        }
        JobInfo jobInfo = getJobInfo(fileName);
        Map<String, Object> params = new HashMap<>();
        params.put("selectFields", selectProperties);
        params.put("entityName", this.entityName);
        List<String> filterList = Lists.newArrayList();
        // The filters are serialized one by one into a JSON list for the job parameters, so a
        // filter that holds a comma stays whole. Null or empty filters give an empty list.
        if (qFilters != null && qFilters.length > 0) {
            Arrays.stream(qFilters).forEach((obj) -> filterList.add(obj.toSerializedString()));
        }

        params.put("filterList", SerializationUtils.toJsonString(filterList));
        params.put("fileName", fileName);
        jobInfo.setParams(params);
        // Closing the job form fires the plugin's close callback under callBackAction, and that
        // event is what exportCallBack expects to receive.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, callBackAction);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("HR日志导出", "HRLogORMImpl_0",
            "hrmp-hbp-common"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The user may move the job to the background or stop it; HRLogExportTaskClick handles
        // clicks on the running job.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.hr.hbp.common.log.HRLogExportTaskClick");
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }

    @Override
    public void exportCallBack(ClosedCallBackEvent closedCallBackEvent, IFormView iFormView) {
        // A form closed without return data, or data that is not a Map, leads to no download.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map) returnData;
            if (map.containsKey("taskinfo")) {
                String task = (String) map.get("taskinfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(task)) {
                    TaskInfo taskInfo = SerializationUtils
                        .fromJsonString(task, TaskInfo.class);
                    // The download starts only once the task has ended and reported data; that
                    // data is JSON whose "path" entry locates the exported file.
                    if (taskInfo.isTaskEnd()
                        && kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfo.getData())) {
                        String success = taskInfo.getData();
                        HashMap<String, Object> successMap = SerializationUtils
                            .fromJsonString(success, HashMap.class);
                        // With a path of "hr/log.xlsx", the browser is sent to the client context
                        // path followed by "/attachment/download.do?path=hr/log.xlsx".
                        iFormView.download(
                            RequestContext.get().getClientFullContextPath()
                                + "/attachment/download.do?path=" + successMap.get("path"));
                    }
                }
            }

        }
    }

    /**
     * Wraps one row in a mutable list so single writes reuse the batch insert.
     */
    private static List<DynamicObject> objToList(DynamicObject dy) {
        List<DynamicObject> rows = Lists.newArrayListWithExpectedSize(2);
        rows.add(dy);
        return rows;
    }

    private long insert(final DynamicObject logDynamicObject, HRLogLevel level) {
        // A null row writes nothing and returns -1, the same value callers get when no id is
        // produced.
        if (logDynamicObject == null) {
            return -1;
        }
        // A loglevel the caller already set is kept, so the level of the method called applies
        // only to blank rows.
        if (StringUtils.isEmpty(logDynamicObject.getString("loglevel"))) {
            logDynamicObject.set("loglevel", level.levelStr);
        }
        final long[] ids = insert(objToList(logDynamicObject));
        return ids.length > 0 ? ids[0] : -1L;
    }

    private long insert(final String opName, final String opDesc, final String logMessage,
        HRLogLevel level) {
        // Starts from getDynamicObject, so the row carries a new primary key and this instance's
        // classname before the three text fields are set.
        final DynamicObject logDynamicObject = getDynamicObject();
        logDynamicObject.set(OP_NAME, opName);
        logDynamicObject.set(OP_DESC, opDesc);
        logDynamicObject.set(LOG_MESSAGE, logMessage);
        if (StringUtils.isEmpty(logDynamicObject.getString("loglevel"))) {
            logDynamicObject.set("loglevel", level.levelStr);
        }
        final long[] ids = insert(objToList(logDynamicObject));
        return ids.length > 0 ? ids[0] : -1L;
    }

    private long[] insert(final List<DynamicObject> logDynamicObjects) {
        // The trace id and user name are read here on the calling thread, before the write moves
        // to the pool thread.
        String traceId = getCurrentTraceIdString();
        String currUserName = RequestContext.get().getUserName();
        // peek fills only the blank logid and username fields, so values set by the caller
        // survive.
        final List<DynamicObject> finalLogObjects = logDynamicObjects.stream().peek(dy -> {
            if (StringUtils.isEmpty((dy.getString("logid")))) {
                dy.set("logid", traceId);
            }
            if (StringUtils.isEmpty((dy.getString("username")))) {
                dy.set("username", currUserName);
            }
        }).collect(Collectors.toList());
        // The write runs asynchronously, so this method returns before the rows are stored and an
        // insert failure is not reported to the caller.
        ThreadPools.executeOnce("ThreadForHRLog", () -> logORM.insert(finalLogObjects));

        // The ids come from each object's "id" field, which getDynamicObject set beforehand, not
        // from the database.
        final long[] ids = new long[finalLogObjects.size()];
        for (int i = 0; i < finalLogObjects.size(); i++) {
            ids[i] = finalLogObjects.get(i).getLong("id");
        }
        return ids;
    }

    private static String getCurrentTraceIdString() {
        return TraceIdUtil.getCurrentTraceIdString();
    }

}
