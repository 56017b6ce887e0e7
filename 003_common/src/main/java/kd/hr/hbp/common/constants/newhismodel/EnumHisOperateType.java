/*
 * Operation types on history data, covering version save and delete, event cancel and execute, and
 * queries by boid.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * @desc:历史数据操作类型枚举
 */

public enum EnumHisOperateType {

    /**
     * 保存版本
     */
    SAVE_VERSION("SAVE_VERSION"),

    /**
     * 删除版本
     */
    DELETE_VERSION("DELETE_VERSION"),

    /**
     * 保存不满足起止时间的版本
     */
    NO_TIME_SAVE_VERSION("NO_TIME_SAVE_VERSION"),

    /**
     * 取消事件
     */
    CANCEL_TRANS("CANCEL_TRANS"),

    /**
     * 事件执行
     */
    EXECUTE_TRANS("EXECUTE_TRANS"),

    /**
     * 通过boid查询有效历史
     */
    QUERY_EFF_HIS_BY_BOID("QUERY_EFF_HIS_BY_BOID"),


    /**
     * 通过boid查询业务事件
     */
    QUERY_EVENT_BY_BOID("QUERY_EVENT_BY_BOID");

    private String type;

    /**
     * Each type string equals its constant's name, so valueOf(getType()) returns the same
     * constant.
     */
    public String getType() {
        return type;
    }

    EnumHisOperateType(String type) {
        this.type = type;
    }

}
