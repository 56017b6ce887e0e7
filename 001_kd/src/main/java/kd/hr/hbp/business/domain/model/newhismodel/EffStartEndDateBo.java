package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Date;
import java.util.Set;

/**
 * 生/失效区间业务对象
 * One effective range of a version. Ranges are merged and compared by identity, so there is no
 * equals override.
 */
public class EffStartEndDateBo {

    private Long id;

    /**
     * 生效日期
     */
    private Date effectStartDate;

    /**
     * 失效日期
     */
    private Date effectEndDate;

    /**
     * Row index in the input data. A negative index marks a range that is not an input row (for
     * example one read from the database).
     */
    private int dataEntityIndex = -1;

    /**
     * Row indexes of all ranges merged into this one; null until a merge sets it.
     */
    private Set<Integer> dataEntityIndexSet;

    /**
     * 是否与已有区间断开
     */
    private boolean disconnect;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getEffectStartDate() {
        return effectStartDate;
    }

    public void setEffectStartDate(Date effectStartDate) {
        this.effectStartDate = effectStartDate;
    }

    public Date getEffectEndDate() {
        return effectEndDate;
    }

    public void setEffectEndDate(Date effectEndDate) {
        this.effectEndDate = effectEndDate;
    }

    /**
     * A value below zero (-1 unless set) means the range is not an input row, so it must not be
     * used to index the input data.
     */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    /**
     * Null until a merge sets it, so callers must check for null before iterating.
     */
    public Set<Integer> getDataEntityIndexSet() {
        return dataEntityIndexSet;
    }

    public void setDataEntityIndexSet(Set<Integer> dataEntityIndexSet) {
        this.dataEntityIndexSet = dataEntityIndexSet;
    }

    public boolean isDisconnect() {
        return disconnect;
    }

    public void setDisconnect(boolean disconnect) {
        this.disconnect = disconnect;
    }
}
