/*
 * Lists the release states of a query entity; getStatus returns a string identical to the
 * constant's own name.
 */
package kd.hr.hbp.common.enums.query;

/**
 * 查询实体发版状态
 */
public enum EnumQueryEntityReleaseStatus {
    BATCH_IMPORTING("BATCH_IMPORTING"),
    BATCH_IMPORTED("BATCH_IMPORTED"),
    NONE("NONE");

    private String status;

    public String getStatus() {
        return status;
    }

    EnumQueryEntityReleaseStatus(String status) {
        this.status = status;
    }
}
