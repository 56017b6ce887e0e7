/*
 * Status codes for a job action call, each pairing a string code from "0" (not called) to "3"
 * (failed) with an HBPI18NParam label; code and label are read through the getters.
 */
package kd.hr.hbp.common.constants.flow;

import kd.hr.hbp.common.entity.HBPI18NParam;

/**
 * 作业动作状态枚举
 *
 */
public enum JobActionStatusEnum {

    /** 未调用 */
    STATUS_DEFAULT("0", new HBPI18NParam("未调用", "JobActionStatusEnum_0", "hrmp-hbp-business")),
    /** 调用中 */
    STATUS_RUNNING("1", new HBPI18NParam("调用中", "JobActionStatusEnum_1", "hrmp-hbp-business")),
    /** 调用成功 */
    STATUS_RUN_SUCCESS("2", new HBPI18NParam("调用成功", "JobActionStatusEnum_2", "hrmp-hbp-business")),
    /** 调用失败 */
    STATUS_RUN_FAIL("3", new HBPI18NParam("调用失败", "JobActionStatusEnum_3", "hrmp-hbp-business"));

    /** 状态 */
    private String status;

    /** 名称 */
    private HBPI18NParam name;

    JobActionStatusEnum(String status, HBPI18NParam name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Replaces the code on the single shared constant, so every later getStatus call anywhere sees
     * the new value.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public HBPI18NParam getName() {
        return name;
    }

    public void setName(HBPI18NParam name) {
        this.name = name;
    }
}
