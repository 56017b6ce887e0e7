// Stand-in of the host platform class kd.bos.schedule.form.TaskClientProxy, written from this project's callers.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

/** The client's task list: what was added, the progress fed back and the actions sent with it, kept in memory. */
public final class TaskClientProxy {
    private static final Map<String, ClientTask> TASKS = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static void addTask(JobFormInfo jobFormInfo, TaskInfo taskInfo, Object clientInfo) {
        ClientTask t = new ClientTask(jobFormInfo);
        t.feedbacks.add(taskInfo);
        TASKS.put(taskInfo.getId(), t);
    }

    public static void delTask(JobFormInfo jobFormInfo, String taskId, Object clientInfo) {
        TASKS.remove(taskId);
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void feedbackProgress(JobFormInfo jobFormInfo, TaskInfo taskInfo, List<Map<String, Object>> actions) {
        ClientTask t = TASKS.computeIfAbsent(taskInfo.getId(), k -> new ClientTask(jobFormInfo));
        synchronized (t) {
            t.feedbacks.add(taskInfo);
            if (actions != null) {
                t.actions.addAll(actions);
            }
        }
    }

    public static String getProgressPageId(String taskId) {
        ClientTask t = TASKS.get(taskId);
        return t == null ? null : t.progressPageId;
    }

    static void setProgressPageId(String taskId, String pageId) {
        ClientTask t = TASKS.get(taskId);
        if (t != null) {
            t.progressPageId = pageId;
        }
    }

    /** Stand-in helper: the progress records fed back for a task, oldest first. */
    public static List<TaskInfo> getFeedbacks(String taskId) {
        ClientTask t = TASKS.get(taskId);
        if (t == null) {
            return new ArrayList<>();
        }
        synchronized (t) {
            return new ArrayList<>(t.feedbacks);
        }
    }

    private static final class ClientTask {
        final JobFormInfo jobFormInfo;
        final List<TaskInfo> feedbacks = new ArrayList<>();
        final List<Map<String, Object>> actions = new ArrayList<>();
        String progressPageId;

        ClientTask(JobFormInfo jobFormInfo) {
            this.jobFormInfo = jobFormInfo;
        }
    }
}
