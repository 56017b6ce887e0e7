/*
 * Outcome of comparing history versions: deleted, updated or inserted.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * 历史版本比对状态
 */

public enum EnumHisVersionCompareStatus {

    //版本被删
    DELETE("DELETE"),

    //版本被更新
    UPDATE("UPDATE"),

    //版本新增
    INSERT("INSERT");

    /**
     * 版本比对状态的值
     */
    private String status;

    /**
     * Each status string equals its constant's name, so valueOf(getStatus()) round-trips.
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * 初始化版本比对状态枚举项
     *
     * @param status 版本比对状态的值
     */
    EnumHisVersionCompareStatus(String status) {
        this.status = status;
    }

}
