/*
 * Formats a date for an entity's date-time field using the current user's format settings and the
 * field's time zone.
 */
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 日期工具类
 */
public class HRInteDateTimeUtil {


    /**
     * The entity must be a bill entity and the field a DateTimeProp, because both casts are
     * unchecked. Org id 0 is passed to the time-zone lookup.
     */
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        DateTimeProp property = (DateTimeProp) type.findProperty(fieldKey);
        return formatDateByFieldProp(property, date, 0L);
    }

    private static String formatDateByFieldProp(DateTimeProp prop, Date date, Long orgId) {
        if (Objects.isNull(date)) {
            // A null date gives an empty string and no user-format lookup.
            return "";
        }

        // A field whose region type is Time uses the time formatter; every other field uses the
        // date formatter.
        IFormat format =
            prop.getRegionType() == FormatTypes.Time.getValue() ? FormatFactory.get(FormatTypes.Time)
                : FormatFactory.get(FormatTypes.Date);
        FormatObject formatObject = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
        InteTimeZone timeZone = prop.getTimeZone(orgId);
        // The field's time area is applied only when a user format exists and has a time part.
        // Otherwise that format is passed on as it stands.
        if (formatObject != null && formatObject.isTimeNotEmpty()) {
            formatObject.getTimeFormat().setTimeArea(timeZone.getTimeArea());
            formatObject.getDateFormat().setTimeArea(timeZone.getTimeArea());
        }
        return format.getFormat(formatObject).format(date);
    }
}
