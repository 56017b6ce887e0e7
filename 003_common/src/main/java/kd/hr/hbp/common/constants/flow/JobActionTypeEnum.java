/*
 * Job action types, each pairing a lowercase type string with an HBPI18NParam label; "execute" and
 * "reset" equal HRFlowConstants.VALUE_ACTION_TYPE_EXECUTE and VALUE_ACTION_TYPE_RESET, and "query"
 * equals JOB_MSERVICE_EXECUTE_QUERY.
 */
package kd.hr.hbp.common.constants.flow;

import kd.hr.hbp.common.entity.HBPI18NParam;

/**
 * 作业动作类型枚举
 *
 */
public enum JobActionTypeEnum {

    /** 执行 */
    TYPE_EXECUTE("execute", new HBPI18NParam("执行", "JobActionTypeEnum_1", "hrmp-hbp-business")),

    /** 重置 */
    TYPE_ROLLBACK("reset", new HBPI18NParam("重置", "JobActionTypeEnum_2", "hrmp-hbp-business")),

    /** 查询 */
    TYPE_QUERY("query", new HBPI18NParam("查询", "JobActionTypeEnum_3", "hrmp-hbp-business")),
    /** 其他 */
    TYPE_OTHER("other", new HBPI18NParam("其他", "JobActionTypeEnum_4", "hrmp-hbp-business"));

    /** 类型 */
    private String type;

    /** 名称 */
    private HBPI18NParam name;

    JobActionTypeEnum(String type, HBPI18NParam name) {
        this.type = type;
        this.name = name;
    }

    /**
     * TYPE_ROLLBACK returns "reset", so lookups by type string must match "reset", not the
     * constant name.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public HBPI18NParam getName() {
        return name;
    }

    public void setName(HBPI18NParam name) {
        this.name = name;
    }
}
