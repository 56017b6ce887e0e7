/*
 * Values for event fields in the history model, grouped by constant prefix: event type, execute
 * way, event status, patch type and the status before a change.
 */
package kd.hr.hbp.common.constants.newhismodel;

import kd.hr.hbp.common.constants.HRBaseConstants;

/**
 * 转历史模型事件操作枚举
 *
 */
public enum EventOperateEnums implements HRBaseConstants {
    /**
     * 1-业务事件
     */
    EVENT_TYPE_BUSINESS("1"),
    /**
     * 2-撤销事件
     */
    EVENT_TYPE_REVOCATION("2"),
    /**
     * 3-更正事件
     */
    EVENT_TYPE_REVISE("3"),
    /**
     * 4-原始数据更正事件
     */
    EVENT_TYPE_ORIGIN_REVISE("4"),
    /**
     * 5-原始数据变更事件
     */
    EVENT_TYPE_ORIGIN_CHANGE("5"),
    /**
     * 6-原始数据只落库事件
     */
    EVENT_TYPE_ORIGIN_ONLY_SINK("6"),
    /**
     * 1-事件手工执行
     */
    EVENT_EXECUTE_HANDLE("1"),
    /**
     * 2-事件自动执行
     */
    EVENT_EXECUTE_AUTO("2"),
    /**
     * 事件状态：0-未执行
     *
     */
    EVENT_STATUS_NOT_EXEC("0"),
    /**
     * 事件状态：1-已执行
     *
     */
    EVENT_STATUS_ALREADY_EXEC("1"),
    /**
     * 事件状态：2-已撤销
     *
     */
    EVENT_STATUS_ALREADY_REVOCATION("2"),
    /**
     * 事件状态：3-部分撤销中
     *
     */
    EVENT_STATUS_PART_REVOCATION("3"),
    /**
     * 单人补录事件
     *
     */
    EVENT_PATCH_TYPE_SINGLE("1"),
    /**
     * 原子补录事件
     *
     */
    EVENT_PATCH_TYPE_ATOM("2"),
    /**
     * 非原子补录事件
     *
     */
    EVENT_PATCH_TYPE_NOTATOM("3"),
    /**
     * 变动前版本数据状态：-3-暂存
     *
     */
    CHANGE_BEFORE_STATUS_TEMP("-3"),
    /**
     * 变动前版本数据状态：-2-已删除
     *
     */
    CHANGE_BEFORE_STATUS_DELETED("-2"),
    /**
     * 变动前版本数据状态：-1-已作废
     *
     */
    CHANGE_BEFORE_STATUS_DISCARDED("-1"),
    /**
     * 变动前版本数据状态：0-待生效
     *
     */
    CHANGE_BEFORE_STATUS_TOBEEFFECT("0"),
    /**
     * 变动前版本数据状态：1-生效中
     *
     */
    CHANGE_BEFORE_STATUS_EFFECTING("1"),
    /**
     * 变动前版本数据状态：2-已失效
     *
     */
    CHANGE_BEFORE_STATUS_INVALIDED("2");

    /**
     * The same string appears in several groups; for example "1" is held by EVENT_TYPE_BUSINESS,
     * EVENT_EXECUTE_HANDLE, EVENT_STATUS_ALREADY_EXEC, EVENT_PATCH_TYPE_SINGLE and
     * CHANGE_BEFORE_STATUS_EFFECTING, so a value alone does not identify one constant and must be
     * read against the field it came from.
     */
    private String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    /**
     * The CHANGE_BEFORE_STATUS values "-3" to "2" match the EnumHisDataVersionStatus codes of the
     * same meaning; "-4" has no counterpart here.
     */
    public String getValue() {
        return value;
    }

    /**
     * Overwrites the value of the single shared constant for all later readers.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
