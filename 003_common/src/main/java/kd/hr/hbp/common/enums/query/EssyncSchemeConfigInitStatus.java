/*
 * Maps initialization progress states to numeric string codes, with UNSTART as "0" although it is
 * declared last.
 */
package kd.hr.hbp.common.enums.query;

public enum EssyncSchemeConfigInitStatus {

    STARTING("1"),
    FINISHED("2"),
    UNSTART("0");

    EssyncSchemeConfigInitStatus(String status){
        this.status = status;
    }

    private String status;

    public String getStatus() {
        return status;
    }
}
