// Stand-in of the host platform class kd.bos.schedule.api.TaskInfo, written from this project's callers.
package kd.bos.schedule.api;

public class TaskInfo implements java.io.Serializable {
    private String id;
    private String jobId;
    private String status;
    private String desc;
    private String data;
    private int progress;
    private long runTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The task's custom data, as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public boolean isTaskEnd() {
        return TaskStatusConstant.isEnd(status);
    }

    /** Written back by JSON readers; the end flag always follows the status. */
    public void setTaskEnd(boolean ignored) {
    }
}
