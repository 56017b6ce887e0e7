package kd.hr.hbp.common.constants.coordination;

/**
 * 协同任务的常量
 */
public interface CoordinationConstants {
    /**
     * 协同任务id
     */
    String TASK_ID = "taskId";

    /**
     * 协同任务批次
     */
    String BATCH_NO = "batchNo";

    /**
     * 协同任务状态
     * 保存
     */
    String STATUS_SAVE = "A";

    /**
     * 等待执行
     */
    String STATUS_WAITING = "B";

    /**
     * 执行中
     */
    String STATUS_EXECUTING = "C";

    /**
     * 执行失败
     */
    String STATUS_FAIL = "D";

    /**
     * 执行成功
     */
    String STATUS_SUCCESS = "E";

    /**
     * 停止
     */
    String STATUS_STOP = "F";

    /**
     * 同步任务集合
     */
    String TASKS = "tasks";

    /**
     * 是否成功标记，成功：true； 失败：false
     */
    String SUCCESS_FLAG = "isSuccess";

    /**
     * 任务结束时间
     */
    String END_DATE = "enddate";

    /**
     * 任务开始时间
     */
    String START_DATE = "startdate";

    /**
     * 任务状态字段
     */
    String STATUS_TASK = "taskstatus";

    /**
     * 错误信息
     */
    String ERR_MSG = "errMsg";

    /**
     * 先置条件
     */
    String PRE_PASS = "prePass";

    /**
     * 自定义回调类
     */
    String DIY_CALLBACK = "diyCallback";

}
