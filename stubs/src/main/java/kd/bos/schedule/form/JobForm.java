// Stand-in of the host platform class kd.bos.schedule.form.JobForm, written from this project's callers.
package kd.bos.schedule.form;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public final class JobForm {
    private JobForm() {
    }

    /**
     * Starts the job and puts it on the client's task list; there is no progress page to show, the
     * view is sent the task id instead (action "addTask").
     */
    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        TaskClientProxy.addTask(jobFormInfo, taskInfo, view);
        if (view instanceof IClientViewProxy) {
            ((IClientViewProxy) view).addAction("addTask", taskId);
        }
        return taskId;
    }
}
