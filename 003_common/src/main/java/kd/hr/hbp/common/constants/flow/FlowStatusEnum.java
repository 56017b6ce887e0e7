/*
 * Defines the six states of a workflow run. Each pairs a status code from "0" to "5" with the
 * FlowChartStatusEnum value used to draw it and an HBPI18NParam name, and getEnumByType maps a
 * stored code back to a constant.
 */
package kd.hr.hbp.common.constants.flow;

import kd.hr.hbp.common.entity.HBPI18NParam;

/**
 * workflow流程状态枚举类
 *
 */
public enum FlowStatusEnum {

    /**
     * 未开始
     * */
    STATUS_DEFAULT("0",FlowChartStatusEnum.USE,new HBPI18NParam("待执行","FlowStatusEnum_0","hrmp-hbp-business")),

    /**
     * 运行中
     * */
    STATUS_RUNNING("1",FlowChartStatusEnum.PROCESSING,new HBPI18NParam("执行中","FlowStatusEnum_1","hrmp-hbp-business")),

    /**
     * 执行完成
     * */
    STATUS_RUN_SUCCESS("2",FlowChartStatusEnum.TRAVERSED,new HBPI18NParam("执行成功","FlowStatusEnum_2","hrmp-hbp-business")),

    /**
     * 失败
     * */
    STATUS_RUN_FAIL("3",FlowChartStatusEnum.HANGUP,new HBPI18NParam("执行失败","FlowStatusEnum_3","hrmp-hbp-business")),

    /**
     * 挂起
     * */
    STATUS_RUN_SUSPEND("4",FlowChartStatusEnum.HANGUP,new HBPI18NParam("挂起","FlowStatusEnum_4","hrmp-hbp-business")),

    /**
     * 终止
     * */
    STATUS_RUN_TERMINATE("5",FlowChartStatusEnum.CANCEL,new HBPI18NParam("终止","FlowStatusEnum_5","hrmp-hbp-business"));

    private String status;
    private HBPI18NParam name;
    private FlowChartStatusEnum chartStatus;

    /**
     * The chart mapping is many to one: codes "3" and "4" both map to HANGUP, so a chart status
     * alone cannot show which of the two states a run is in.
     */
    FlowStatusEnum(String status, FlowChartStatusEnum chartStatus,HBPI18NParam name) {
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

    /**
     * Changes the mapping on the shared constant for the whole run, so every chart drawn
     * afterwards uses the new value.
     */
    public void setChartStatus(FlowChartStatusEnum chartStatus) {
        this.chartStatus = chartStatus;
    }

    /**
     * 根据状态值获取流程状态枚举，未匹配时返回待执行
     */
    public static FlowStatusEnum getEnumByType(String status){
        for(FlowStatusEnum statusEnum : FlowStatusEnum.values()){
            if(statusEnum.getStatus().equals(status)){
                return statusEnum;
            }
        }
        // Unlisted codes and null fall back to STATUS_DEFAULT, so "6" yields the "0" state.
        return STATUS_DEFAULT;
    }
}
