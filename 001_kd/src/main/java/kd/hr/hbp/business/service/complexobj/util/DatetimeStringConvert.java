/*
 * Turns a value into a date string in the time zone that KDDateUtils gives when the converter is
 * created. Dates are formatted directly, and null or empty text gives null. Other text is parsed
 * as GMT, then by a fallback parse on KDBizException, and the result is formatted.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.exception.KDBizException;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *日期字符串数据转换，按KDDateUtils提供的时区格式化日期
 *
 *
 */
@ExcludeFromJacocoGeneratedReport
public class DatetimeStringConvert extends DataTypeConvert {

    private final TimeZone timeZone = KDDateUtils.getTimeZone();

    /**
     * Narrows the return type to String, which Java allows for an override.
     */
    @Override
    public String convert(Object value) {
        if(value == null){
            return null;
        }
        if(value instanceof Date){
            return HRDateTimeUtils.format((Date) value, timeZone);
        }
        if(HRStringUtils.isEmpty(value.toString())){
            return null;
        }
        Date date = null;
        try {
            date = HRDateTimeUtils.gmtToDate(value.toString());
        } catch (KDBizException exception) {
            try {
                date = HRDateTimeUtils.parseDate(value.toString());
            } catch (ParseException e) {
            }
        }
        return HRDateTimeUtils.format(date, timeZone);
    }

}
