/*
 * Defines the four states of a job. Each pairs a status code from "0" to "3" with the
 * FlowChartStatusEnum value used to draw it and an HBPI18NParam name. getEnumByType turns a stored
 * code back into a constant.
 */
package kd.hr.hbp.common.constants.flow;

import kd.hr.hbp.common.entity.HBPI18NParam;

/**
 * 综合生产作业状态枚举类
 *
 */
public enum FlowJobStatusEnum {

    /**
     * 待执行
     * */
    STATUS_DEFAULT("0", FlowChartStatusEnum.USE,new HBPI18NParam("待执行","FlowJobStatusEnum_0","hrmp-hbp-business")),

    /**
     * 执行中
     * */
    STATUS_RUNNING("1", FlowChartStatusEnum.PROCESSING,new HBPI18NParam("执行中","FlowJobStatusEnum_1","hrmp-hbp-business")),

    /**
     * 执行完成
     * */
    STATUS_RUN_SUCCESS("2",FlowChartStatusEnum.TRAVERSED,new HBPI18NParam("执行成功","FlowJobStatusEnum_2","hrmp-hbp-business")),

    /**
     * 失败
     * */
    STATUS_RUN_FAIL("3",FlowChartStatusEnum.HANGUP, new HBPI18NParam("执行失败","FlowJobStatusEnum_3","hrmp-hbp-business"));

    private String status;
    private HBPI18NParam name;
    private FlowChartStatusEnum chartStatus;

    FlowJobStatusEnum(String status, FlowChartStatusEnum chartStatus, HBPI18NParam name) {
        this.status = status;
        this.chartStatus=chartStatus;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public HBPI18NParam getName() {
        return name;
    }

    public void setName(HBPI18NParam name) {
        this.name = name;
    }

    public FlowChartStatusEnum getChartStatus() {
        return chartStatus;
    }

    public void setChartStatus(FlowChartStatusEnum chartStatus) {
        this.chartStatus = chartStatus;
    }

    /**
     * 根据状态值获取作业状态枚举，未匹配时返回待执行
     */
    public static FlowJobStatusEnum getEnumByType(String status){
        for(FlowJobStatusEnum statusEnum : FlowJobStatusEnum.values()){
            // Comparison is exact and case-sensitive. A null status never matches, because
            // equals(null) is false, so it falls through to the default.
            if(statusEnum.getStatus().equals(status)){
                return statusEnum;
            }
        }
        // Any unknown code maps to STATUS_DEFAULT, so "9" gives the "0" state, and callers cannot
        // tell an unknown code from a real "0".
        return STATUS_DEFAULT;
    }
}
