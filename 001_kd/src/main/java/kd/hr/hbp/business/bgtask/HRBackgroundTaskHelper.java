/*
 * Starts real-time scheduler jobs from a registered background-task definition, keeps a
 * task-record row and a session row for them, and reports their progress. Callers get the
 * singleton; the show and create methods read the registration by number, build a JobFormInfo,
 * dispatch its JobInfo and save a RUNNING record, and the show path also registers the task with
 * the client proxy and starts a subscriber thread. When useBizTask is set, progress lives in the
 * app cache under a key built from the task id and is written by feedbackProgress or
 * feedbackStatus; otherwise getTaskResult asks the scheduler directly. Ending a task updates the
 * record, and confirming it also removes the session rows and, optionally, the client-side task.
 */
package kd.hr.hbp.business.bgtask;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRJSONUtils;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * 后台任务执行器
 *
 */
public class HRBackgroundTaskHelper {
    /**
     * Instance logger used by the catch blocks that swallow JSON errors, so a failed parse or
     * serialization is logged rather than thrown.
     */
    private Log log = LogFactory.getLog(HRBackgroundTaskHelper.class);
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("task-hrbackground-resume", ZkConfig.getNumOfWorkThread());
    // 所属应用
    public static final String TASK_SERVICEAPP = "hbp";
    // 后台任务注册表
    public static final String ENTITY_BGTASKREGISTER = "hrcs_bgtaskregister";
    // 后台任务执行记录表
    public static final String ENTITY_BGTASKRECORD = "hrcs_bgtaskrecord";
    // 会话任务表
    public static final String ENTITY_BGTASKSESSION = "hrcs_bgtasksession";
    // 后台任务进度
    public static final String HRBACKGROUND_TASKPROCESS = "hrbackgroundTask_%s_process";
    // 后台任务对应页面映射
    public static final String HRBACKGROUND_TASKPROGRESSPAGEID = "hrbackgroundTask_%s_progressPageId";
    /**
     * Columns loaded by getBgTaskRecordByTaskId; later methods read jobforminfo, isbackground,
     * taskstatus and modifytime from the object it returns.
     */
    private static final String SELECTPROPERTIES_BGTASKRECORD = "id,taskid,bgtaskregister,jobforminfo,taskstatus,isconfirm,isbackground,starttime,endtime,modifytime,modifier";
    /**
     * Columns loaded by getBgTaskRegister; createJobFormInfo reads taskclassname, clickclassname,
     * callbackclassname, actionid and timeout from the result.
     */
    private static final String SELECTPROPERTIES_BGTASKREGISTER = "id,number,name,bizapp,timeout,taskclassname,clickclassname,callbackclassname,actionid";

    //单例模式
    private HRBackgroundTaskHelper(){}

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
     * single instance is created lazily and exactly once even under concurrent first calls.
     */
    private static class Holder {
        private static HRBackgroundTaskHelper taskHelper = new HRBackgroundTaskHelper();
    }
    public static HRBackgroundTaskHelper getInstance(){
        return Holder.taskHelper;
    }


    /**
     * 弹出后台任务
     * @param bgTaskNumber 后台任务编码
     * @param name 后台任务显示名称
     * @param useBizTask 使用业务级的反馈进度 TRUE（后台任务转化为业务任务，useBizTask=TRUE，则反馈进度通过业务反馈progress进行） FALSR（默认内部处理）
     * @param rootPageId 弹出页面所属主视图pageId，通过IFormView.getMainView().getPageId()获取
     * @param parentPageId 弹出页面所属父视图pageId，通过IFormView.getPageId()获取
     * @param params 参数集合
     * @return TaskId
     */
    public String showBaskgroundTask(String bgTaskNumber, String name, boolean useBizTask, String rootPageId, String parentPageId, Map<String, Object> params) {
        // Order matters: the registration must be read before the JobFormInfo can be built, and
        // the task id only exists after dispatch inside addTask.
        DynamicObject bgTaskRegister = this.getBgTaskRegister(bgTaskNumber);
        JobFormInfo jobFormInfo = this.createJobFormInfo(bgTaskRegister, name, useBizTask, rootPageId, parentPageId, params);
        String taskId = this.addTask(jobFormInfo, bgTaskRegister, true);
        // Seeding the cache at progress 0 means a poller finds a cache entry straight away, so
        // getBizTaskResult does not fall back to rebuilding the state from the record.
        if(useBizTask){
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, "", params);//初始化进度
        }
        // Only the show path starts a monitor; the record was saved with isbackground true, so a
        // later showBaskgroundTask(taskId) will not start a second one.
        createMonitor(taskId, jobFormInfo);
        return taskId;
    }

    /**
     * 创建后台任务
     * @param bgTaskNumber 后台任务编码
     * @param name 后台任务显示名称
     * @param useBizTask 使用业务级的反馈进度 TRUE（后台任务转化为业务任务，useBizTask=TRUE，则反馈进度通过业务反馈progress进行） FALSr（默认内部处理）
     * @param rootPageId 弹出页面所属主视图pageId，通过IFormView.getMainView().getPageId()获取
     * @param parentPageId 弹出页面所属父视图pageId，通过IFormView.getPageId()获取
     * @param params 参数集合
     * @return TaskId
     */
    public String createBaskgroundTask(String bgTaskNumber, String name, boolean useBizTask, String rootPageId, String parentPageId, Map<String, Object> params) {
        DynamicObject bgTaskRegister = this.getBgTaskRegister(bgTaskNumber);
        JobFormInfo jobFormInfo = this.createJobFormInfo(bgTaskRegister, name, useBizTask, rootPageId, parentPageId, params);
        // The record is saved with isbackground false and no monitor is started;
        // showBaskgroundTask(taskId) can promote the task later.
        String taskId = this.addTask(jobFormInfo, bgTaskRegister, false);
        if(useBizTask){
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, "", params);//初始化进度
        }
        return taskId;
    }

    /**
     * 弹出后台任务(兼容老接口用)
     * @param bgTaskNumber 后台任务编码
     * @param name 后台任务显示名称
     * @param useBizTask 使用业务级的反馈进度 TRUE（后台任务转化为业务任务，useBizTask=TRUE，则反馈进度通过业务反馈progress进行） FALSR（默认内部处理）
     * @param parentPageId 父视图pageId，通过IFormView.getPageId()获取
     * @param params 参数集合
     * @return TaskId
     */
    @Deprecated
    public String showBaskgroundTask(String bgTaskNumber, String name, boolean useBizTask, String parentPageId, Map<String, Object> params) {
        // Derives the root page from the parent view; if that view is no longer found, the root
        // page id passed on is null.
        return showBaskgroundTask(bgTaskNumber, name, useBizTask, getRootPageId(parentPageId), parentPageId, params);
    }

    /**
     * 创建后台任务(兼容老接口用)
     * @param bgTaskNumber 后台任务编码
     * @param name 后台任务显示名称
     * @param useBizTask 使用业务级的反馈进度 TRUE（后台任务转化为业务任务，useBizTask=TRUE，则反馈进度通过业务反馈progress进行） FALSr（默认内部处理）
     * @param parentPageId 父视图pageId，通过IFormView.getPageId()获取
     * @param params 参数集合
     * @return TaskId
     */
    @Deprecated
    public String createBaskgroundTask(String bgTaskNumber, String name, boolean useBizTask, String parentPageId, Map<String, Object> params) {
        return createBaskgroundTask(bgTaskNumber, name, useBizTask, getRootPageId(parentPageId), parentPageId, params);
    }

    /**
     * Returns null when parentPageId is null, when the session has no view for it, or when that
     * view has no main view.
     */
    private String getRootPageId(String parentPageId) {
        if(parentPageId == null){
            return null;
        }
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(parentPageId);//校验是否已关闭
        String rootPageId = null;
        if(view != null && view.getMainView() != null){
            rootPageId = view.getMainView().getPageId();
        }
        return rootPageId;
    }

    /**
     *
     * @param taskId 后台任务taskId
     */
    public void showBaskgroundTask(String taskId) {
        // No record for the task id means nothing to show, so the call is a silent no-op.
        DynamicObject bgTaskRecord = getBgTaskRecordByTaskId(taskId);
        if(bgTaskRecord == null){
            return;
        }
        JobFormInfo jobFormInfo = getJobFormInfo(bgTaskRecord.getString("jobforminfo"));
        // The flag is saved before the monitor starts, so a repeated call for the same task skips
        // this branch and adds no second subscriber or session row.
        if(!bgTaskRecord.getBoolean("isbackground")){//尚未转为后台显示的任务才创建监听
            HRBaseServiceHelper taskRecordHelper = new HRBaseServiceHelper(ENTITY_BGTASKRECORD);
            bgTaskRecord.set("isbackground", Boolean.TRUE);
            taskRecordHelper.saveOne(bgTaskRecord);
            createMonitor(taskId, jobFormInfo);
        }
    }


    /**
     * 构造页面弹窗对象
     * @param bgTaskRegister 后台任务注册表动态对象
     * @param name 后台任务显示名称
     * @param useBizTask 使用业务级的反馈进度 TRUE（后台任务转化为业务任务，useBizTask=TRUE，则反馈进度通过业务反馈progress进行） FALSr（默认内部处理）
     * @param rootPageId 主界面pageId
     * @param parentPageId pageId
     * @param params 参数集合
     * @return 弹窗对象
     */
    private JobFormInfo createJobFormInfo(DynamicObject bgTaskRegister, String name, boolean useBizTask, String rootPageId, String parentPageId, Map<String, Object> params) {
        // The registration row supplies the job class, click and callback classes, action id,
        // owning app and timeout; name and params come from the caller.
        String taskClassName = bgTaskRegister.getString("taskclassname");
        String clickClassName = bgTaskRegister.getString("clickclassname");
        String callbackClassName = bgTaskRegister.getString("callbackclassname");
        String actionId = bgTaskRegister.getString("actionid");
        String appId = bgTaskRegister.getString("bizapp.number");
        int timeout = bgTaskRegister.getInt("timeout");

        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(name);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setAppId(appId);
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobInfo.setTaskClassname(taskClassName);
        // A null params map is replaced. A caller's map is changed in place: useBizTask is added
        // and the same map is handed to both JobInfo and JobFormInfo, which is how getUseBizTask
        // reads the flag back from the stored JSON.
        if(params == null){
            params = Maps.newHashMap();
        }
        params.put("useBizTask", useBizTask);
        jobInfo.setParams(params);

        // A timeout of zero or less in the registration leaves the JobInfo timeout at whatever
        // default it already has.
        if(timeout > 0){
            jobInfo.setTimeout(timeout);
        }
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setRootPageId(rootPageId);
        jobFormInfo.setParentPageId(parentPageId);
        jobFormInfo.setParams(params);
        // The same positive timeout is copied to the form info, which buildTaskInfoByTaskRecord
        // later reads for its timeout check.
        if(timeout > 0){
            jobFormInfo.setTimeout(timeout);
        }
        jobFormInfo.setClickClassName(clickClassName);
        // A close callback is only set when the registration names a callback class; the action id
        // rides along with it.
        if(!StringUtils.isEmpty(callbackClassName)){
            jobFormInfo.setCloseCallBack(new CloseCallBack(callbackClassName, actionId));
        }
        jobFormInfo.setCanBackground(true);
        return jobFormInfo;
    }


    /**
     * 提交预置任务
     * @param jobFormInfo 弹窗对象
     * @param bgTaskRegister 后台任务注册表动态对象
     * @param isBackground 是否显示到后台
     * @return 任务ID
     */
    private String addTask(JobFormInfo jobFormInfo, DynamicObject bgTaskRegister, boolean isBackground) {
        // A null form info yields an empty id and saves no record.
        if(jobFormInfo == null){
            return "";
        }
        // Dispatch comes first so that the record stores the id issued by the scheduler, which
        // every later lookup uses as its key.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());

        createNewBgTaskRecord(taskId, bgTaskRegister, jobFormInfo, isBackground);

        return taskId;
    }


    /**
     * 启用任务监听线程
     * @param taskId 任务ID
     * @param jobFormInfo 弹窗对象
     */
    private void createMonitor(String taskId, JobFormInfo jobFormInfo) {
        // The client proxy is given a RUNNING task at progress 0 with a "ready" description built
        // from the job name, before the subscriber thread starts.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(taskId);
        taskInfo.setProgress(0);
        taskInfo.setStatus("RUNNING");
        taskInfo.setDesc(String.format(Locale.ROOT, ResManager.loadKDString("%s：已就绪", "HRBackgroundTaskHelper_6", "hrmp-hbp-business"), jobFormInfo.getJobInfo().getName()));
        TaskClientProxy.addTask(jobFormInfo, taskInfo, null);

        // The subscriber captures the current RequestContext so it can act for this user on
        // another thread; executeOnce runs it once on the "task-hrbackground-monitor" pool.
        HRBackgroundTaskSubscriber subscriber = new HRBackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
        ThreadPools.executeOnce("task-hrbackground-monitor",subscriber);

        //记录任务所属会话
        addTaskSession(taskId, RequestContext.get().getGlobalSessionId());
    }


    /**
     * 新增后台任务执行动态对象
     * @param taskId 后台任务实例TaskId
     * @param bgTaskRegister 后台任务注册表
     * @param jobforminfo TKBOS的后台任务弹窗对象JobFormInfo
     * @param isBackground 是否隐藏进度页面
     * @return DynamicObject 动态后台任务执行记录表对象
     */
    private DynamicObject createNewBgTaskRecord(String taskId, DynamicObject bgTaskRegister, JobFormInfo jobforminfo, boolean isBackground){
        // Builds and saves one execution record for a dispatched task, stamping creator, modifier
        // and the three timestamps with the current user and time.
        HRBaseServiceHelper taskRecordHelper = new HRBaseServiceHelper(ENTITY_BGTASKRECORD);
        Date nowDate = new Date();
        DynamicObject taskRecord = taskRecordHelper.generateEmptyDynamicObject();
        taskRecord.set("starttime", nowDate);
        taskRecord.set("taskstatus", "RUNNING");
        taskRecord.set("bgtaskregister", bgTaskRegister.getLong("id"));
        taskRecord.set("taskid", taskId);
        try {
            // If serialization throws, the error is only logged and the record is saved without
            // jobforminfo, so later getJobFormInfo calls for this task get null.
            taskRecord.set("jobforminfo", HRJSONUtils.toString(jobforminfo));
        } catch (IOException e) {
            log.error(e);
        }
        taskRecord.set("starttime", nowDate);
        //默认为false，页面提示，异步执行转后台任务到页面显示后
        taskRecord.set("isbackground", isBackground);
        taskRecord.set("createtime", nowDate);
        taskRecord.set("modifytime", nowDate);
        taskRecord.set("creator", RequestContext.get().getCurrUserId());
        taskRecord.set("modifier", RequestContext.get().getCurrUserId());
        taskRecordHelper.saveOne(taskRecord);
        return taskRecord;
    }


    /**
     * description: 构造TaskInfo
     * @param name 任务名称
     * @param taskStatus 任务状态 TKBOS的后台任务状态定义类TaskStatusConstant
     * @return void
     */
    public void buildTaskInfo(TaskInfo taskInfo, String name, String taskStatus) {
        // The status is always written, but a description is only set for ABORTED, COMPLETED,
        // TIMEOUT and FAILED; any other status keeps the TaskInfo's existing description. For
        // example, name "Import" with "FAILED" gives the localized pattern filled as "Import：已失败".
        taskInfo.setStatus(taskStatus);
        if("ABORTED".equals(taskStatus)){
            taskInfo.setDesc(String.format(Locale.ROOT, ResManager.loadKDString("%s：已终止", "HRBackgroundTaskHelper_3", "hrmp-hbp-business"), name));
        }else if("COMPLETED".equals(taskStatus)){
            taskInfo.setDesc(String.format(Locale.ROOT, ResManager.loadKDString("%s：已完成", "HRBackgroundTaskHelper_4", "hrmp-hbp-business"), name));
        }else if("TIMEOUT".equals(taskStatus)){
            taskInfo.setDesc(String.format(Locale.ROOT, ResManager.loadKDString("%s：已超时", "HRBackgroundTaskHelper_2", "hrmp-hbp-business"), name));
        }else if("FAILED".equals(taskStatus)){
            taskInfo.setDesc(String.format(Locale.ROOT, ResManager.loadKDString("%s：已失败", "HRBackgroundTaskHelper_5", "hrmp-hbp-business"), name));
        }
    }


    /**
     * description: 更新后台任务状态
     * 1.更新状态
     * 2.确认时更新确认标识与结束时间
     * 3.更新修改时间与修改人
     * @param bgTaskRecord 动态后台任务执行记录表对象
     * @param taskStatus 任务状态，为空则不更新状态
     * @param isConfirm 是否确认了任务状态
     */
    public void updateTaskRecordStatus(DynamicObject bgTaskRecord, String taskStatus, boolean isConfirm) {
        // Precondition: bgTaskRecord must not be null, since it is written to before saving. The
        // modifier is the current RequestContext user.
        HRBaseServiceHelper taskRecordHelper = new HRBaseServiceHelper(ENTITY_BGTASKRECORD);
        Date nowDate = new Date();
        // An empty or null status leaves the stored status as it was, so a caller can stamp a
        // confirmation without changing the status.
        if(!StringUtils.isEmpty(taskStatus)){
            bgTaskRecord.set("taskstatus", taskStatus);
        }
        if(isConfirm){
            bgTaskRecord.set("isconfirm", Boolean.TRUE);
            // The end time is only set on confirmation, not when endTask merely records a final
            // status.
            bgTaskRecord.set("endtime", nowDate);
        }
        bgTaskRecord.set("modifytime", nowDate);
        bgTaskRecord.set("modifier", RequestContext.get().getCurrUserId());
        taskRecordHelper.saveOne(bgTaskRecord);
    }

    /**
     * 关闭进度页面后进行关闭回调，确认任务执行结束
     * @param taskId TaskId
     * @param taskStatus TaskResult的状态
     */
    public void confirmEndTask(String taskId, String taskStatus) {
        // Default confirmation also deletes the client-side task.
        confirmEndTask(taskId,taskStatus,true);
    }

    /**
     * 关闭进度页面后进行关闭回调，确认任务执行结束
     * @param taskId TaskId
     * @param taskStatus TaskResult的状态
     */
    public void confirmEndTask(String taskId, String taskStatus,boolean delTask) {
        // Updates the record first (status, confirm flag, end time), then removes every session
        // row for the task, and only then deletes the client task, using the JobFormInfo stored in
        // the record. The record must exist for this to work.
        DynamicObject bgTaskRecord = this.getBgTaskRecordByTaskId(taskId);
        this.updateTaskRecordStatus(bgTaskRecord, taskStatus, true);
        this.deleteTaskSession(taskId);
        if(delTask) {
            TaskClientProxy.delTask(this.getJobFormInfo(bgTaskRecord.getString("jobforminfo")), taskId, null);
        }
    }

    /**
     * 结束任务记录
     * @param taskId
     * @param status
     */
    public void endTask(String taskId, String status) {
        // Records a status without confirming, so endtime and isconfirm stay unset; both feedback
        // methods call this when a task finishes.
        DynamicObject bgTaskRecord = this.getBgTaskRecordByTaskId(taskId);
        this.updateTaskRecordStatus(bgTaskRecord, status, false);
    }

    /**
     * 删除对应的会话表记录
     * @param taskId TaskId
     */
    private void deleteTaskSession(String taskId) {
        // Deletes every session row with this task id, not only the one for the current session.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_BGTASKSESSION);
        QFilter filter = new QFilter("taskid", "=", taskId);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * description: 根据TaskId获取后台任务执行记录动态对象
     * @param taskId
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public DynamicObject getBgTaskRecordByTaskId(String taskId) {
        // Single-row lookup by task id; returns whatever queryOne gives when no row matches, which
        // callers here treat as null.
        HRBaseServiceHelper taskRecordHelper = new HRBaseServiceHelper(ENTITY_BGTASKRECORD);
        QFilter filter = new QFilter("taskid", "=", taskId);
        return taskRecordHelper.queryOne(SELECTPROPERTIES_BGTASKRECORD, new QFilter[]{filter});
    }

    /**
     * description: JSON字符串获取JobFormInfo实例
     * @param jobforminfo
     * @return kd.bos.schedule.form.JobFormInfo
     */
    public JobFormInfo getJobFormInfo(String jobforminfo) {
        // Returns null when the JSON cannot be parsed, after logging the error; callers must
        // handle that.
        JobFormInfo jobFormInfo = null;
        try {
            jobFormInfo = HRJSONUtils.cast(jobforminfo, JobFormInfo.class);
        } catch (IOException e) {
            log.error(e);
        }
        return jobFormInfo;
    }


    /**
     * description: 通过TaskId获取JobFormInfo
     * @param taskId TaskId
     * @return kd.bos.schedule.form.JobFormInfo
     */
    public JobFormInfo getJobFormInfoByTaskId(String taskId) {
        // Returns null when no record exists; otherwise parses the stored JSON, which may also
        // give null.
        DynamicObject bgTaskRecord = getBgTaskRecordByTaskId(taskId);
        if (bgTaskRecord == null) {
            return null;
        }
        return getJobFormInfo(bgTaskRecord.getString("jobforminfo"));
    }


    /**
     * description: 根据编码获取后台任务注册表动态对象
     * @param number
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getBgTaskRegister(String number) {
        // Looks up the registration by its number with the columns in
        // SELECTPROPERTIES_BGTASKREGISTER.
        HRBaseServiceHelper bgTaskRegisterHelper = new HRBaseServiceHelper(ENTITY_BGTASKREGISTER);
        QFilter filter = new QFilter("number", "=", number);
        return bgTaskRegisterHelper.queryOne(SELECTPROPERTIES_BGTASKREGISTER, new QFilter[]{filter});
    }

    /**
     * description: 添加多会话任务
     * @param taskId TaskId
     * @param sessionId 多任务id
     * @return void
     */
    public void addTaskSession(String taskId, String sessionId) {
        // Saves a new session row marked not stopped, stamped with the current user and time;
        // repeated calls add further rows for the same task.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_BGTASKSESSION);
        DynamicObject bgTaskSession = helper.generateEmptyDynamicObject();
        Date nowDate = new Date();
        bgTaskSession.set("taskid", taskId);
        bgTaskSession.set("globalsessionid", sessionId);
        bgTaskSession.set("isstop", Boolean.FALSE);
        bgTaskSession.set("createtime", nowDate);
        bgTaskSession.set("modifytime", nowDate);
        bgTaskSession.set("creator", RequestContext.get().getCurrUserId());
        bgTaskSession.set("modifier", RequestContext.get().getCurrUserId());
        helper.saveOne(bgTaskSession);
    }

    /**
     * description: 后台任务进度反馈
     * @param taskId TaskId
     * @param progress 进度 0-100
     * @param desc 进度描述
     * @param customData 自定义数据
     */
    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        // Read-modify-write of the cached TaskResult. A missing or empty cache entry starts a
        // fresh TaskInfo, and the passed customData always replaces any earlier data, even when it
        // is null.
        String key = String.format(Locale.ROOT, HRBACKGROUND_TASKPROCESS, taskId);
        IHRAppCache appCache = HRAppCache.get(TASK_SERVICEAPP);
        String taskResultString = appCache.get(key, String.class);
        TaskResult taskResult = null;
        if(!StringUtils.isEmpty(taskResultString)){
            taskResult = SerializationUtils.deSerializeFromBase64(taskResultString);
        }
        TaskInfo taskInfo;
        if(taskResult == null){
            taskInfo = new TaskInfo();
            taskResult = new TaskResult(taskInfo, customData);
        }else{
            taskInfo = taskResult.getTaskInfo();
            taskResult.setCustomData(customData);
        }
        taskInfo.setId(taskId);
        // Any value of 100 or more marks the task COMPLETED and writes that status to the record;
        // for example progress 120 sets COMPLETED, but 120 is still stored as the progress.
        if(progress >= 100){
            taskInfo.setStatus("COMPLETED");
            endTask(taskId, "COMPLETED");
        }
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        taskInfo.setRunTime(System.currentTimeMillis());
        // The whole TaskResult is stored as a Base64 serialized string under
        // hrbackgroundTask_<taskId>_process in the hbp app cache.
        appCache.put(key, SerializationUtils.serializeToBase64(taskResult));
    }


    /**
     * description: 后台任务状态反馈
     * @param taskId TaskId
     * @param status 任务状态
     * @param desc 进度描述
     * @param customData 自定义数据
     */
    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> customData) {
        // Same cache read-modify-write as feedbackProgress, but driven by a status instead of a
        // percentage.
        String key = String.format(Locale.ROOT, HRBACKGROUND_TASKPROCESS, taskId);
        IHRAppCache appCache = HRAppCache.get(TASK_SERVICEAPP);
        String taskResultString = appCache.get(key, String.class);
        TaskResult taskResult = null;
        if(!StringUtils.isEmpty(taskResultString)){
            taskResult = SerializationUtils.deSerializeFromBase64(taskResultString);
        }
        TaskInfo taskInfo;
        if(taskResult == null){
            taskInfo = new TaskInfo();
            taskResult = new TaskResult(taskInfo, customData);
        }else{
            taskInfo = taskResult.getTaskInfo();
            taskResult.setCustomData(customData);
        }
        taskInfo.setId(taskId);
        // COMPLETED forces progress to 100; other end states per TaskStatusConstant.isEnd only
        // update the record and leave the progress where it was. Non-end statuses touch only the
        // cache.
        if("COMPLETED".equals(status)){
            taskInfo.setProgress(100);
            endTask(taskId, status);
        }else if(TaskStatusConstant.isEnd(status)){
            endTask(taskId, status);
        }
        taskInfo.setStatus(status);
        taskInfo.setDesc(desc);
        taskInfo.setRunTime(System.currentTimeMillis());
        appCache.put(key, SerializationUtils.serializeToBase64(taskResult));
    }

    /**
     * description: 业务任务进度结构获取
     * @param taskId TaskId
     * @return 进度TaskResult
     */
    public TaskResult getBizTaskResult(String taskId) {
        // Reads the cached progress; on a miss it rebuilds the state from the task record and
        // writes it back through feedbackStatus, so the next call hits the cache.
        String key = String.format(Locale.ROOT, HRBACKGROUND_TASKPROCESS, taskId);
        IHRAppCache appCache = HRAppCache.get(TASK_SERVICEAPP);
        String taskResultString = appCache.get(key, String.class);
        TaskResult taskResult = null;
        if(!StringUtils.isEmpty(taskResultString)){
            taskResult = SerializationUtils.deSerializeFromBase64(taskResultString);
        }
        if(taskResult == null){
            // When rebuilt from an ended record, feedbackStatus writes that end status to the
            // record again through endTask.
            TaskInfo taskInfo = buildTaskInfoByTaskRecord(taskId);
            taskResult = new TaskResult(taskInfo, null);
            feedbackStatus(taskInfo.getId(), taskInfo.getStatus(), taskInfo.getDesc(), null);
        }
        return taskResult;
    }


    /**
     * Requires an existing record with readable jobforminfo. An ended status gets its description;
     * a running one is only judged by age and otherwise keeps a null status.
     */
    private TaskInfo buildTaskInfoByTaskRecord(String taskId) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(taskId);
        DynamicObject bgTaskRecord = HRBackgroundTaskHelper.getInstance().getBgTaskRecordByTaskId(taskId);
        String taskStatus = bgTaskRecord.getString("taskstatus");
        JobFormInfo jobFormInfo = getJobFormInfo(bgTaskRecord.getString("jobforminfo"));
        String name = jobFormInfo.getJobInfo().getName();
        if(TaskStatusConstant.isEnd(taskStatus)){
            buildTaskInfo(taskInfo, name, taskStatus);
        }else{
            Date modifyTime = bgTaskRecord.getDate("modifytime");
            // A missing modify time counts as 0, which always yields TIMEOUT.
            long time = modifyTime == null ? 0 : modifyTime.getTime();
            // The timeout is in seconds. With 600 it gives 600000 ms, so a record last modified 11
            // minutes ago is reported as TIMEOUT; a timeout of 0 makes any past modification count
            // as expired.
            long timeout_MS = 1000 * jobFormInfo.getTimeout();
            if(time == 0 || time + timeout_MS < System.currentTimeMillis()){
                taskStatus = "TIMEOUT";
                buildTaskInfo(taskInfo, name, taskStatus);
            }
        }
        return taskInfo;
    }

    /**
     * description: 业务任务进度结构获取
     * @param taskId TaskId
     * @return 进度TaskResult
     */
    public TaskResult getTaskResult(String taskId) {
        // Business tasks read the app cache; other tasks query the scheduler and parse its data
        // string as JSON for the custom data.
        TaskResult taskResult;
        if(getUseBizTaskByTaskId(taskId)){
            taskResult = HRBackgroundTaskHelper.getInstance().getBizTaskResult(taskId);
        }else{
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            JSONObject object = null;
            if(taskInfo != null && StringUtils.isNotBlank(taskInfo.getData())){
                try{
                    object = JSONObject.fromObject(taskInfo.getData());
                }catch (Exception ex){
                    log.error(ex);
                }
            }
            taskResult = new TaskResult(taskInfo, object);
        }
        return taskResult;
    }

    /**
     * description: 业务任务进度结构获取
     * @param taskId TaskId
     * @return 进度TaskInfo
     */
    public TaskInfo getTaskInfo(String taskId) {
        // Callers must handle a null return, since the wrapped TaskInfo can be null for
        // non-business tasks.
        TaskResult taskResult = getTaskResult(taskId);
        return taskResult.getTaskInfo();
    }

    /**
     * Reads the flag that createJobFormInfo put into the params; a missing key or a null form info
     * gives false.
     */
    public boolean getUseBizTask(JobFormInfo jobFormInfo) {
        if(jobFormInfo != null){
            return MapUtils.getBooleanValue(jobFormInfo.getParams(), "useBizTask");
        }
        return false;
    }

    /**
     * A task with no record or unreadable form info is treated as a scheduler-tracked task.
     */
    public boolean getUseBizTaskByTaskId(String taskId) {
        JobFormInfo jobFormInfo = getJobFormInfoByTaskId(taskId);
        if(jobFormInfo == null){
            return false;
        }
        return getUseBizTask(jobFormInfo);
    }

    /**
     * 设置任务与进度页面的对应
     * @param mainView 主页面
     * @param taskId 任务号
     * @param progressPageId 进度页面id
     */
    public void setProgressPageId(IFormView mainView, String taskId, String progressPageId) {
        // The mapping is stored in the page cache of the given view, so it can only be read back
        // through that same main view.
        HRPageCache pageCache = new HRPageCache(mainView);
        String key = String.format(Locale.ROOT, HRBACKGROUND_TASKPROGRESSPAGEID, taskId);
        pageCache.put(key, progressPageId);
    }

    /**
     * 根据任务号获取对应的进度页面id
     * @param mainView 主页面
     * @param taskId 任务号
     * @return String
     */
    public String getProgressPageId(IFormView mainView, String taskId) {
        HRPageCache pageCache = new HRPageCache(mainView);
        String key = String.format(Locale.ROOT, HRBACKGROUND_TASKPROGRESSPAGEID, taskId);
        return pageCache.get(key, String.class);
    }


    /**
     * 进度页面关闭后删除任务与进度页面的对应
     * @param mainView 主页面
     * @param taskId 任务号
     */
    public void removeProgressPageId(IFormView mainView, String taskId) {
        HRPageCache pageCache = new HRPageCache(mainView);
        String key = String.format(Locale.ROOT, HRBACKGROUND_TASKPROGRESSPAGEID, taskId);
        pageCache.remove(key);
    }

    /**
     * 封装后台返回业务主页面可用的字符串数据
     *
     * @param taskInfo
     */
    public Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        // Returns null for a null task; otherwise taskinfo holds the JSON of the TaskInfo and
        // taskend holds "true" or "false" from isTaskEnd.
        if (taskInfo == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>(16);
        if (taskInfo != null) {
            String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
            result.put("taskinfo", taskInfoStr);
            result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        }
        return result;
    }

}
