/*
 * Pairs a DataSet holding total-row values with a flag telling whether it covers all the data.
 */
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;

import kd.bos.algo.DataSet;

/**
 * 总计数值结果
 */
public class TotalRowValueInfo implements Serializable {

    private static final long serialVersionUID = 2560839303949861190L;

    private DataSet dataSet;

    private boolean allData;

    /**
     * This is the only constructor, so both values are given at creation; setters can replace them
     * later.
     */
    public TotalRowValueInfo(DataSet dataSet, boolean isAllData) {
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
