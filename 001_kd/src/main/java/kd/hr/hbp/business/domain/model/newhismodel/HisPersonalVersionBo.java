package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并后的原始版本区间
 * An effective range of the origin data together with the version that covers it. The start date
 * is fixed; the end date is widened while neighbouring versions are merged.
 */
public class HisPersonalVersionBo {

    /**
     * Final, so a merge can only move the end date; a range with another start needs a new object.
     */
    private final Date effStartDate;

    private Date effEndDate;

    private DynamicObject data;

    public HisPersonalVersionBo(Date effStartDate, Date effEndDate, DynamicObject data) {
        this.effStartDate = effStartDate;
        this.effEndDate = effEndDate;
        this.data = data;
    }

    public Date getEffStartDate() {
        return effStartDate;
    }

    public Date getEffEndDate() {
        return effEndDate;
    }

    public void setEffEndDate(Date effEndDate) {
        this.effEndDate = effEndDate;
    }

    public DynamicObject getData() {
        return data;
    }

    /**
     * Replaces the covering version without touching either date.
     */
    public void setData(DynamicObject data) {
        this.data = data;
    }
}
