package kd.hr.hbp.business.service.complexobj.tracker;

/**
 * Query trace settings of one report for one user, kept as JSON in the app cache: whether tracing
 * is on and which log entity the trace lines go to.
 */
public class HRQueryTrackConfig {

    /**
     * 业务数据id
     */
    private String bizDataId;

    /**
     * A new config has tracing off until setEnable(true).
     */
    private boolean enable;

    /**
     * 日志实体编码
     */
    private String logEntity;

    /**
     * A String, so numeric ids are compared as text.
     */
    public String getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(String bizDataId) {
        this.bizDataId = bizDataId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getLogEntity() {
        return logEntity;
    }

    public void setLogEntity(String logEntity) {
        this.logEntity = logEntity;
    }
}
