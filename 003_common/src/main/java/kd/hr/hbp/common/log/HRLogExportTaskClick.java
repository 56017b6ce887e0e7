/*
 * Handles clicks on the scheduler entry of a log export task: a finished task is cleared and the
 * user is told where to open the result view, while a running task only gets a message that its
 * progress page cannot be reopened. Item clicks do nothing, and release always returns true. A
 * private helper opens a modal progress form for the task unless one already exists and records
 * that form's page id.
 */
package kd.hr.hbp.common.log;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.fs.util.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 *
 * Description: HR任务点击事件
 */
public class HRLogExportTaskClick extends AbstractTaskClick {
	@Override
	public void click(final ClickEventArgs e) {
	    // Task state is queried fresh on every click.
	    TaskInfo taskInfo = this.queryTask();
		if (taskInfo.isTaskEnd()) {
			// Marks the finished task for clearing from the task list.
			e.setClearTask(true);
			getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面", "HRLogExportTaskClick_0", "hrmp-hbp-common"));
		} else {
			getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "HRLogExportTaskClick_1", "hrmp-hbp-common"));
		}
		return;
	}

	@Override
	public void itemClick(final ItemClickEventArgs e) {
		return;
	}

	@Override
	public boolean release() {
		return true;
	}

	/* 展示进度表单 */
	private void showProgressForm(final IFormView view) {
		// Stops a second progress form from being opened for the same task.
		if (this.isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		// 设置表单标识：sch_taskprogress
		showParameter.setFormId("sch_taskprogress");
		// 设置弹出类型：模态弹窗
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
			showParameter.setCaption(this.getJobFormInfo().getCaption());
		}
		showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
		String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
		// The serialized job info and the task id travel as custom parameters, so the progress
		// form can find the task it shows.
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		
		showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
		showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
		// 展示表单
		view.showForm(showParameter);
		getMainView().sendFormAction(view);
		this.setProgressPageId(showParameter.getPageId());
	}
}
