// Stand-in of the host platform class kd.bos.entity.property.DateTimeProp, written from this project's callers.
package kd.bos.entity.property;

import java.util.Date;
import java.util.TimeZone;

import kd.bos.service.InteTimeZone;

public class DateTimeProp extends FieldProp {
    /** 0: date and time, 1: date only, 2: time only. */
    private int regionType;

    public DateTimeProp() {
        propertyType = Date.class;
    }

    public int getRegionType() { return regionType; }
    public void setRegionType(int regionType) { this.regionType = regionType; }

    public InteTimeZone getTimeZone(long orgId) {
        return new InteTimeZone(TimeZone.getDefault());
    }
}
