/*
 * Holds a start and an end Date, either of which may be null. Equality and hashing both go by the
 * millisecond instant from getTime(), so two periods match when both ends fall on the same
 * instants, whatever Date subclass holds them.
 */
package kd.hr.hbp.common.util.time;

import java.util.Date;

/**
 * A time period from startTime to endTime. Two periods are equal when both ends are the same
 * instants, whatever Date subclass holds them.
 */
public class TimePeriod {

    private Date startTime;

    private Date endTime;

    public TimePeriod() {
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimePeriod)) {
            return false;
        }
        TimePeriod that = (TimePeriod) o;
        // Both ends must match: equal starts with different ends give false.
        return sameInstant(startTime, that.startTime) && sameInstant(endTime, that.endTime);
    }

    private static boolean sameInstant(Date date1, Date date2) {
        // Null matches only null; otherwise the millisecond values decide, so new Date(5) equals
        // any Date subclass that also reports 5 ms.
        return date1 == null ? date2 == null : date2 != null && date1.getTime() == date2.getTime();
    }

    @Override
    public int hashCode() {
        // A null end hashes as 0 ms, the same as an end at the epoch; that collision is allowed
        // because equals still tells them apart.
        return 31 * Long.hashCode(startTime == null ? 0L : startTime.getTime())
            + Long.hashCode(endTime == null ? 0L : endTime.getTime());
    }

    @Override
    public String toString() {
        return "TimePeriod{startTime=" + startTime + ", endTime=" + endTime + '}';
    }
}
