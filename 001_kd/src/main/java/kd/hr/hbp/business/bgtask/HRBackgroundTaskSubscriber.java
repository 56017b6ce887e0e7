/*
 * Polls one background task's status on its own thread until the task ends or its status stops
 * changing for longer than the job's timeout. run installs the captured request context and calls
 * execute, which loops. Each pass sleeps to hold the polling interval, reads the status from the
 * schedule service or from the HR business-task helper, and pushes the status to the client
 * whenever compareTaskInfo reports a change. When the task ends, closeCallBack may build an action
 * that runs the parent page's close callback. A timeout ends the task as TIMEOUT, and any thrown
 * error is reported as FAILED.
 */
package kd.hr.hbp.business.bgtask;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 *  后台任务监听线程
 */
public class HRBackgroundTaskSubscriber implements Runnable {

    private Log log = LogFactory.getLog(HRBackgroundTaskSubscriber.class);

    /**
     * Default polling interval in seconds, used when the system property is blank or outside 1 to
     * 10.
     */
    private static final int DEFCIRCLEINTEVAL = 2;

    private RequestContext rc;

    private JobFormInfo jobFormInfo;

    private String taskId;

    private boolean useBizTask;

    /**
     * Last status that differed from the one before it, and when it was seen; the timeout is
     * measured from lastTime, so it limits idle time, not total run time.
     */
    private TaskInfo lastTaskInfo;

    private Date lastTime;

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getCircleInteval() {

        // Value is in seconds, e.g. "5" gives 5 while "0" or "20" give 2; a non-numeric value
        // makes parseInt throw, which run catches and reports as FAILED.
        Object circleInteval = System.getProperty("backgroundtask.querytask.inteval");
        if (StringUtils.isBlank(circleInteval)) {
            return DEFCIRCLEINTEVAL;
        }


        int inteval = Integer.parseInt(circleInteval.toString());
        if ((inteval > 10) || (inteval < 1)) return DEFCIRCLEINTEVAL;
        return inteval;
    }

    public HRBackgroundTaskSubscriber(final RequestContext rc,
                                      final JobFormInfo jobFormInfo,
                                      final String taskId) {
        this.rc = rc;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;

        // Decided once here; it picks which source execute polls on every pass.
        useBizTask = HRBackgroundTaskHelper.getInstance().getUseBizTask(jobFormInfo);
    }

    @Override
    public void run() {

        // Copies the creating request's context onto this worker thread so the service calls below
        // run under it.
        RequestContext.copyAndSet(this.rc);

        try {

            execute();

        } catch (Throwable exp) {
            // Any failure in execute ends polling and is reported to the client as FAILED, using
            // the exception message or, if that is blank, its class name.
            this.log.error(exp);

            String name = getJobFormInfo().getJobInfo().getName();
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setId(getTaskId());
            taskInfo.setStatus("FAILED");
            taskInfo.setDesc(String.format(Locale.ROOT, ResManager.loadKDString(
                    "%1$s：出错，%2$s", "HRBackgroundTaskSubscriber_1", "hrmp-hbp-business", new Object[0]),
                    name,
                    StringUtils.isBlank(exp.getMessage()) ? exp.getClass().getSimpleName() : exp.getMessage()));

            TaskClientProxy.feedbackProgress(getJobFormInfo(), taskInfo, null);
        }
    }

    public void execute() {

        // Job timeout is in seconds, e.g. 60 gives 60000 ms.
        long timeout_MS = 1000 * getJobFormInfo().getTimeout();
        long circleInteval_MS = 1000 * getCircleInteval();

        long beginat_MS = System.currentTimeMillis();
        String name = getJobFormInfo().getJobInfo().getName();

        while (true) {

            sleep(circleInteval_MS, beginat_MS);
            beginat_MS = System.currentTimeMillis();

            TaskInfo taskInfo = null;
            if (!useBizTask) {
                taskInfo = ScheduleServiceHelper.queryTask(getTaskId());
            } else {
                TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getBizTaskResult(getTaskId());
                taskInfo = taskResult.getTaskInfo();
            }
            // A missing status is treated as failure: it is recorded through the helper, the task
            // is ended, and this synthetic FAILED status then goes through the isTaskEnd check
            // below.
            if (taskInfo == null) {
                taskInfo = new TaskInfo();
                taskInfo.setId(getTaskId());
                taskInfo.setStatus("FAILED");
                taskInfo.setDesc(
                        String.format(
                                Locale.ROOT, ResManager.loadKDString("%s：异常，未取到任务状态",
                                        "HRBackgroundTaskHelper_1", "hrmp-hbp-business", new Object[0]),
                                name
                        )
                );

                HRBackgroundTaskHelper.getInstance().feedbackStatus(taskInfo.getId(), taskInfo.getStatus(), taskInfo.getDesc(), null);
                HRBackgroundTaskHelper.getInstance().endTask(getTaskId(), "FAILED");
            }
            if (taskInfo.isTaskEnd()) {

                // Callback actions are built first so they travel with the final progress message.
                List<Map<String, Object>> formActions = closeCallBack(taskInfo);

                TaskClientProxy.feedbackProgress(getJobFormInfo(), taskInfo, formActions);

                String status = taskInfo.getStatus();
                HRBackgroundTaskHelper.getInstance().endTask(getTaskId(), status);

                return;
            }

            // True on the first poll and on every change, so lastTime is always set before the
            // timeout check below; unchanged passes skip the client update.
            if (compareTaskInfo(taskInfo)) {
                TaskClientProxy.feedbackProgress(getJobFormInfo(), taskInfo, null);
                continue;
            }

            long offset_MS = System.currentTimeMillis() - this.lastTime.getTime();
            // E.g. with a 60 s timeout and a 2 s interval, about 30 unchanged polls in a row end
            // the loop.
            if (offset_MS > timeout_MS) {
                break; //超时
            }
        }


        // Timeout path: the helper fills a TIMEOUT status, the client is told, then the status is
        // recorded and the task ended.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(getTaskId());
        HRBackgroundTaskHelper.getInstance().buildTaskInfo(taskInfo, name, "TIMEOUT");

        TaskClientProxy.feedbackProgress(getJobFormInfo(), taskInfo, null);

        HRBackgroundTaskHelper.getInstance().feedbackStatus(taskInfo.getId(), taskInfo.getStatus(), taskInfo.getDesc(), null);
        HRBackgroundTaskHelper.getInstance().endTask(getTaskId(), "TIMEOUT");
    }

    /**
     * Returns null unless the task still exists, no progress view is open, a close callback is
     * configured, return data is built and the parent page is found; otherwise it runs the
     * callback remotely and wraps its actions for the parent page.
     */
    private List<Map<String, Object>> closeCallBack(TaskInfo taskInfo) {

        if (!TaskClientProxy.isExistTask(getTaskId()))  //任务已删除
            return null;

        String progressPageId = TaskClientProxy.getProgressPageId(getTaskId());
        if (StringUtils.isNotBlank(progressPageId)) {
            IFormView progressView = SessionManager.getCurrent().getViewNoPlugin(progressPageId);
            if (progressView != null)
                return null;
        }

        if (getJobFormInfo().getCloseCallBack() == null)
            return null;


        Map<String, String> returnData = HRBackgroundTaskHelper.getInstance().packageReturnResult(taskInfo);
        if (returnData == null)
            return null;

        FormShowParameter parentViewParameter = SessionManager.getCurrent().getFormShowParameter(getJobFormInfo().getParentPageId());
        if (parentViewParameter == null)
            return null;

        CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(
                getJobFormInfo().getParentPageId(),
                getJobFormInfo().getCloseCallBack(),
                null, false);
        closeCallBackWraper.setReturnData(returnData);

        // Runs the parent page's close callback through FormService in the parent's service app;
        // the actions it returns are sent on to that page.
        List<Object> acts = (List<Object>) DispatchServiceHelper.invokeBOSService(parentViewParameter.getServiceAppId(), "FormService", "closeCallBack", new Object[]{closeCallBackWraper});
        if (acts == null)
            return null;

        Map<String, Object> arg = Maps.newHashMap();
        arg.put("pageId", getJobFormInfo().getParentPageId());
        arg.put("actions", acts);

        List<Object> paras = new ArrayList();
        paras.add(arg);

        // Key "a" names the client action and "p" holds its parameters, here the parent page id
        // and the callback actions.
        Map<String, Object> sendParentViewAction = Maps.newHashMap();
        sendParentViewAction.put("a", "sendDynamicFormAction");
        sendParentViewAction.put("p", paras);

        List<Map<String, Object>> list = new ArrayList();
        list.add(sendParentViewAction);

        return list;
    }


    /**
     * Returns true and records the status with the current time when it is the first one seen or
     * when status, description, data or progress differ from the last recorded one.
     */
    private boolean compareTaskInfo(TaskInfo taskInfo) {

        if (null == taskInfo && null == this.lastTaskInfo)
            return false;

        if (null == this.lastTaskInfo) {
            this.lastTaskInfo = taskInfo;
            this.lastTime = new Date();
            return true;
        }

        if (null == taskInfo) {
            this.lastTaskInfo = null;
            this.lastTime = new Date();
            return true;
        }

        boolean equals = StringUtils.equals(taskInfo.getStatus(), this.lastTaskInfo.getStatus()) &&
                StringUtils.equals(taskInfo.getDesc(), this.lastTaskInfo.getDesc()) &&
                StringUtils.equals(taskInfo.getData(), this.lastTaskInfo.getData()) &&
                taskInfo.getProgress() == this.lastTaskInfo.getProgress();

        if (!equals) {
            this.lastTaskInfo = taskInfo;
            this.lastTime = new Date();
        }

        return !equals;
    }

    /**
     * Sleeps only for what is left of the interval, e.g. 2000 ms interval minus a 500 ms pass
     * gives 1500 ms; a 2500 ms pass gives no sleep. An interrupt is logged and polling goes on.
     */
    private void sleep(long circleInteval_MS, long beginat_MS) {

        long sleeptime = circleInteval_MS - (System.currentTimeMillis() - beginat_MS);
        if (sleeptime > 0L) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                log.error(e);
            }
        }
    }
}
