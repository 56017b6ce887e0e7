// Stand-in of the host platform class kd.bos.schedule.api.JobType, written from this project's callers.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
