/*
 * Lists the workflow node kinds a flow chart can show, and each one carries the node-type string
 * from FlowChartConstants as its code.
 */
package kd.hr.hbp.common.constants.flow;

/**
 * workflow节点类型枚举类
 *
 */
public enum FlowChartTypeEnum {

    /**开始*/
    START_SIGNAL_EVENT(FlowChartConstants.NODE_TYPE_StartSignalEvent),

    /**结束*/
    END_NONE_EVENT(FlowChartConstants.NODE_TYPE_EndNoneEvent),

    /**通用任务*/
    USER_TASK(FlowChartConstants.NODE_TYPE_UserTask),

    /**审批任务*/
    AUDIT_TASK(FlowChartConstants.NODE_TYPE_AuditTask),

    /**云之家任务*/
    YUN_ZHI_JIA_TASK(FlowChartConstants.NODE_TYPE_YunzhijiaTask),

    /**自动任务*/
    AUTO_TASK(FlowChartConstants.NODE_TYPE_AutoTask),

    /**通知任务*/
    NOTIFY_TASK(FlowChartConstants.NODE_TYPE_NotifyTask),

    /**等待任务*/
    WAIT_TASK(FlowChartConstants.NODE_TYPE_WaitTask),
    /**网关任务*/
    INCLUSIVE_GATEWAY(FlowChartConstants.NODE_TYPE_InclusiveGateway),
    /**调用子流程*/
    CALL_ACTIVITY(FlowChartConstants.NODE_TYPE_CallActivity);

    /**
     * This field is not final: setCode replaces it on the single shared constant, so every user of
     * that constant sees the change for the rest of the run.
     */
    private String code;

    FlowChartTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }


}
