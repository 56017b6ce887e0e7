/*
 * Carries the options for a batched summary query of a report: whether to query in batches, which
 * batch is current, the summaryByOrg switch and whether the data is complete. It holds flags only
 * and leaves all decisions to the code that reads them.
 */
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;

/**
 * 报表分批汇总查询的参数
 *
 *
 */
public class SummaryQueryParamInfo implements Serializable {

    private static final long serialVersionUID = 1627988225157672681L;
    /**
     * 是否分批汇总查询数据
     */
    private boolean summaryQueryByBatch;

    /**
     * 当前批次
     */
    private int summaryQueryBatchNo = 0;

    public SummaryQueryParamInfo() {
    }

    /**
     * Sets three of the four flags; allData is not a parameter, so it stays false.
     */
    public SummaryQueryParamInfo(boolean summaryQueryByBatch, int summaryQueryBatchNo, boolean summaryByOrg) {
        this.summaryQueryByBatch = summaryQueryByBatch;
        this.summaryQueryBatchNo = summaryQueryBatchNo;
        // Field initializers, including the summaryByOrg = false declared below, run before this
        // body, so the value passed in is not overwritten.
        this.summaryByOrg = summaryByOrg;
    }

    /**
     * 是否只取非汇总层级的数据
     */
    private boolean summaryByOrg = false;
    /**
     * 标识是否是全部数据
     */
    private boolean allData;

    public boolean isSummaryQueryByBatch() {
        return summaryQueryByBatch;
    }

    public void setSummaryQueryByBatch(boolean summaryQueryByBatch) {
        this.summaryQueryByBatch = summaryQueryByBatch;
    }

    /**
     * Starts at 0 when never set, and no range check is made on values passed to the setter.
     */
    public int getSummaryQueryBatchNo() {
        return summaryQueryBatchNo;
    }

    public void setSummaryQueryBatchNo(int summaryQueryBatchNo) {
        this.summaryQueryBatchNo = summaryQueryBatchNo;
    }

    public boolean isSummaryByOrg() {
        return summaryByOrg;
    }

    public void setSummaryByOrg(boolean summaryByOrg) {
        this.summaryByOrg = summaryByOrg;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }
}
