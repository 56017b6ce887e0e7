/*
 * Serializable carrier for one person's points calculation: the inputs are join date, adjustment
 * points, usage date, person id and employee id, and the outputs are the computed saturated points
 * and the previous month's cumulative total. The two computed fields start at BigDecimal.ZERO, so
 * a reader gets zero rather than null before any calculation writes them, while the date and
 * adjustment inputs stay null until set. The four-argument constructor fills only the join date,
 * adjustment, usage date and person id, so employeeId must be set separately.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 工作实体
 *
 */
public class PerserModel implements Serializable {

    private static final long serialVersionUID = -1490757963468452280L;

    //入司日期
    private Date joincomDate;

    //调整积分
    private BigDecimal adjustTime;

    // 积分使用日期
    private Date useDate;

    //自然人id
    private long personId;

    /**
     * Primitive long, so an id that is never set reads as 0, not null.
     */
    private long employeeId;

    /**
     * 计算后的饱和积分
     */
    private BigDecimal comserCount = BigDecimal.ZERO;
    //计算后的上月累计
    private BigDecimal lastComserCount = BigDecimal.ZERO;


    public PerserModel() {
    }

    /**
     * personId arrives as a Long but is stored in a primitive long, so passing null throws
     * NullPointerException on unboxing; employeeId keeps 0.
     */
    public PerserModel(Date joincomDate, BigDecimal adjustTime, Date useDate, Long personId) {

        this.joincomDate = joincomDate;
        this.adjustTime = adjustTime;
        this.useDate = useDate;
        this.personId = personId;

    }



    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public Date getJoincomDate() {
        return joincomDate;
    }

    public void setJoincomDate(Date joincomDate) {
        this.joincomDate = joincomDate;
    }

    public BigDecimal getAdjustTime() {
        return adjustTime;
    }

    public void setAdjustTime(BigDecimal adjustTime) {
        this.adjustTime = adjustTime;
    }


    public Date getUseDate() {
        return useDate;
    }

    public void setUseDate(Date useDate) {
        this.useDate = useDate;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }


    public BigDecimal getComserCount() {
        return comserCount;
    }

    /**
     * Accepts null, which replaces the zero default, so a reader can no longer rely on a non-null
     * value afterwards.
     */
    public void setComserCount(BigDecimal comserCount) {
        this.comserCount = comserCount;
    }

    public BigDecimal getLastComserCount() {
        return lastComserCount;
    }

    public void setLastComserCount(BigDecimal lastComserCount) {
        this.lastComserCount = lastComserCount;
    }


    @Override
    public String toString() {
        // comserCount, useDate and employeeId are wrapped in single quotes while the other fields
        // are printed bare.
        return "PerserModel{" +
                "joincomDate=" + joincomDate +
                ", lastComserCount=" + lastComserCount +
                ", comserCount='" + comserCount + '\'' +
                ", personId=" + personId +
                ", useDate='" + useDate + '\'' +
                ", adjustTime=" + adjustTime +
                ", employeeId='" + employeeId + '\'' +
                '}';
    }
}
