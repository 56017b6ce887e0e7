// Stand-in of the host platform class kd.bos.service.upgrade.UpgradeResult, written from this project's callers.
package kd.bos.service.upgrade;

/** The outcome of one upgrade step. */
public class UpgradeResult {
    private boolean success;
    private String log;
    private String el;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
