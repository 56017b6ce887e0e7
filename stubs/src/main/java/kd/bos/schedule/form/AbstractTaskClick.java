// Stand-in of the host platform class kd.bos.schedule.form.AbstractTaskClick, written from this project's callers.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** Handles a click on a task in the client's task list; the host calls initialize, then click. */
public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;
    private IFormView parentView;

    public void initialize(JobFormInfo jobFormInfo, String taskId, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public abstract void click(ClickEventArgs e);

    public void itemClick(ItemClickEventArgs e) {
    }

    public boolean release() {
        return true;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public boolean isExistProgressForm() {
        return TaskClientProxy.getProgressPageId(taskId) != null;
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }
}
