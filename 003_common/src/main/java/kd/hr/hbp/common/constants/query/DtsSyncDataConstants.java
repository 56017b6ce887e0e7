package kd.hr.hbp.common.constants.query;

/**
 * @Description 数据同步常量
 */
public class DtsSyncDataConstants {
    /**
     * 同步模式-定时同步
     */
    public static final String SYNC_MODE_FIXED_TIME = "fixedtime";
    /**
     * 同步模式-手动同步
     */
    public static final String SYNC_MODE_MANUAL = "manual";
}
