package kd.hr.hbp.business.bgtask;

import java.io.Serializable;
import java.util.Map;

import kd.bos.schedule.api.TaskInfo;

/**
 * Progress of a background task: the task state together with the custom data that the business
 * code reported. It is kept in the app cache as a Base64 string of its serialized form.
 */
public class TaskResult implements Serializable {

    /**
     * Keep this value unchanged; a new value makes the Base64 copies already in the cache
     * unreadable.
     */
    private static final long serialVersionUID = -7203558421307640913L;

    private TaskInfo taskInfo;

    private Map<String, Object> customData;

    public TaskResult(TaskInfo taskInfo, Map<String, Object> customData) {
        this.taskInfo = taskInfo;
        this.customData = customData;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /**
     * The map is serialized with this object, so every value put in it must itself be serializable
     * or writing the cache entry fails.
     */
    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }
}
