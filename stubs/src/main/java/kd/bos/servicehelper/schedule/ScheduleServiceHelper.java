// Stand-in of the host platform class kd.bos.servicehelper.schedule.ScheduleServiceHelper, written from this project's callers.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /** Starts the job's task class in the background and returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        return ExecutorService.getInstance().dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return ExecutorService.getInstance().getObjectFactory().getTaskDao().get(taskId);
    }
}
