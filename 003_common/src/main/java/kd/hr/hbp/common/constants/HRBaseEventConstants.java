package kd.hr.hbp.common.constants;

/**
 * 事件机制常量类
 *
 */
public interface HRBaseEventConstants {

    //操作事件字段
    /**
     * 来源应用
     */
    String SOURCE_APP = "sourceapp";
    /**
     * 来源元数据
     */
    String SOURCE_ENTITY = "sourceentity";
    /**
     * 事件分类
     */
    String EVENTCLS = "eventcls";
    /**
     * 来源业务对象
     */
    String SOURCE_BO = "sourcebo";
    /**
     * 操作类型
     */
    String OPERATE_TYPE = "operatetype";
    /**
     * 操作人
     */
    String OPERATE_USER = "operateuser";
    /**
     * 操作时间
     */
    String OPERATE_DATE = "operatedate";
    /**
     * 来源单据分录
     */
    String SOURCE_BILL_ENTRY = "sourcebillentry";
    /**
     * 来源单据
     */
    String SOURCE_BILL = "sourcebill";
    /**
     * 策略
     */
    String STRATEGY = "strategy";

    //操作事件OPERATE_TYPE字段
    /**
     * 保存
     */
    String OPERATE_TYPE_SAVE="1";
    /**
     * 新增
     */
    String OPERATE_TYPE_NEW="2";
    /**
     * 修改
     */
    String OPERATE_TYPE_MOD="3";
    /**
     * 删除
     */
    String OPERATE_TYPE_DEL="4";

    //操作事件EVENTCLS字段，事件分类
    /**
     * 操作事件
     */
    String EVENTCLS_OPERATE="1";

    //事件状态常量
    /**
     * 已删除
     */
    String EVENT_STATUS_DELETE="-2";
    /**
     * 已废弃
     */
    String EVENT_STATUS_ABANDON="-1";
    /**
     * 待生效
     */
    String EVENT_STATUS_WAITEFFECT="0";
    /**
     * 已生效
     */
    String EVENT_STATUS_EFFECT="1";
    /**
     * 已失效
     */
    String EVENT_STATUS_LOSEEFFECT="2";

    //业务事件BILL_EVENTCLS字段，事件分类
    /**
     * 业务数据事件
     */
    String BILL_EVENTCLS_BILL="A";

    //操作事件EVENTCLS字段，事件分类
    /**
     * 操作事件
     */
    String OP_EVENTCLS_OP="1";

}
