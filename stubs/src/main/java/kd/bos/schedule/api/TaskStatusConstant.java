// Stand-in of the host platform class kd.bos.schedule.api.TaskStatusConstant, written from this project's callers.
package kd.bos.schedule.api;

public final class TaskStatusConstant {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";
    public static final String TIMEOUT = "TIMEOUT";

    private TaskStatusConstant() {
    }

    public static boolean isEnd(String status) {
        return COMPLETED.equals(status) || FAILED.equals(status) || ABORTED.equals(status) || TIMEOUT.equals(status);
    }
}
