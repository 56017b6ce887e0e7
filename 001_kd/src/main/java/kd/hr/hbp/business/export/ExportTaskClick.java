/*
 * Handles clicks on the progress entry of a background export task. An ended task is cleared and
 * only a message is shown; if the page that started the task is gone, a different message is shown
 * instead. Otherwise the task progress form is opened modally on that parent page, receiving the
 * app id, the serialised job info and the task id as custom parameters, and its page id is
 * recorded with setProgressPageId.
 */
package kd.hr.hbp.business.export;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *description 面向终端用户导出的进度条显示(点击)
 *
 */
public class ExportTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs evt) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        // The end check comes first, so a finished task never reopens progress, even if its parent
        // page is still open.
        if (taskInfo.isTaskEnd()) {
            // 在点击结果时，不执行默认打开进度条动作
            evt.setClearTask(true);
            getMainView().showMessage(ResManager.loadKDString("\u4efb\u52a1\u5df2\u7ecf\u7ed3\u675f\uff0c\u53ef\u4ee5\u5728\u6b64\u5904\u6253\u5f00\u7ed3\u679c\u67e5\u770b\u754c\u9762","ExportTaskClick_0",
                    "hrmp-hbp-business", new Object[0]));
        } else if (parentView == null) {
            // 启动任务的页面被关闭时，显示提示信息
            getMainView().showMessage(ResManager.loadKDString("\u542f\u52a8\u4efb\u52a1\u7684\u9875\u9762\u5df2\u7ecf\u5173\u95ed\uff0c\u4e0d\u80fd\u518d\u6253\u5f00\u8fdb\u5ea6\u754c\u9762","ExportTaskClick_1",
                    "hrmp-hbp-business", new Object[0]));
        } else {
            showProgressForm(parentView);
        }
    }

    @Override
    public boolean release() {
        return true;
    }

    private void showProgressForm(IFormView view) {
        // 已经存在进度表单则不重复弹出
        if (isExistProgressForm()) {
            return;
        }
        // 创建进度表单对象
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // An empty caption keeps the form's default caption.
        if (HRStringUtils.isNotEmpty(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

        // 显示进度表单
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }

}
