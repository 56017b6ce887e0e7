// Stand-in of the host platform class kd.bos.schedule.executor.AbstractTask, written from this project's callers.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task; the scheduler sets taskId before it calls execute. */
public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> custData) {
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    /** Sets the task's custom data (read back as TaskInfo.getData()). */
    public void feedbackCustomdata(Map<String, Object> custData) {
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId,
            ExecutorService.getInstance().getObjectFactory().getTaskDao().get(taskId).getProgress(), null, custData);
    }
}
