package kd.hr.hbp.common.constants.activity;

/**
 * HR活动参数
 *
 */
public interface HRActivityConstants {
    /**
     * 同意
     */
    String CONSENT = "consent";

    /**
     * 驳回
     */
    String REJECT = "reject";

    /**
     * 终止
     */
    String TERMINATE = "terminate";

    /**
     * 转办
     */
    String TRANSFER = "transfer";

    /**
     * 查看流程图
     */
    String VIEW_FLOW_PICTURE = "viewflowpicture";

    /**
     * 活动状态
     */
    String ACTIVITY_STATUS = "activitystatus";

    /**
     * 驳回到节点
     */
    String REJECTBACK_TONODE = "rejectbacktonode";

    /**
     * 活动任务状态
     */
    String TASKSTATUS = "taskstatus";

    /**
     * 待指派
     */
    String TASKSTATUS_TOASSIGN = "10";

    /**
     * 处理中
     */
    String TASKSTATUS_PROCESSING = "20";

    /**
     * 已完成
     */
    String TASKSTATUS_COMPLETED = "40";

    /**
     * 已驳回
     */
    String TASKSTATUS_REJECTED = "30";

    /**
     * 已终止
     */
    String TASKSTATUS_TERMINATED = "50";

    /**
     * 挂起
     */
    String TASKSTATUS_HANGUP = "60";

    /**
     * 撤销
     */
    String TASKSTATUS_REVOCATION = "70";

}
