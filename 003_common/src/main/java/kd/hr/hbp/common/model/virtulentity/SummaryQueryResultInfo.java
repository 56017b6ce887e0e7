/*
 * Pairs the DataSet returned by one batched summary query with a flag telling whether it holds all
 * the data.
 */
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;

import kd.bos.algo.DataSet;

/**
 * 报表分批汇总查询的结果
 **/
public class SummaryQueryResultInfo implements Serializable {

    private static final long serialVersionUID = 8734736037695518257L;

    private DataSet dataSet;

    private boolean allData;

    public SummaryQueryResultInfo() {
    }

    /**
     * Stores isAllData in allData; the no-arg form instead leaves dataSet null and allData false.
     */
    public SummaryQueryResultInfo(DataSet dataSet, boolean isAllData) {
        this.dataSet = dataSet;
        this.allData = isAllData;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }
}
