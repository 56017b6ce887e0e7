/*
 * Sources of a history version, coded "1" for business change, "2" for original data sync and "3"
 * for original data sink.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * @desc:人员任职经历版本的来源枚举
 */

public enum EnumHisVersionSource {

    /**
     * 人事业务变动版本
     */
    CHANGE("1"),

    /**
     * 原始数据同步版本
     */
    ORIGIN_DATA_SYNC("2"),

    /**
     * 原始数据落库版本
     */
    ORIGIN_DATA_SINK("3");

    private String type;

    public String getType() {
        return type;
    }

    EnumHisVersionSource(String type) {
        this.type = type;
    }

}
