// Stand-in of the host platform class kd.bos.log.api.ILogService, written from this project's callers.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo log);
}
