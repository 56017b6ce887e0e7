/*
 * Turns a value into a Date. A Date passes through and null or empty text gives null. Other text
 * is parsed first as GMT, and if that throws KDBizException, by a second parse.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.text.ParseException;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *日期类型数据转换
 *
 *
 */
@ExcludeFromJacocoGeneratedReport
public class DatetimeConvert extends DataTypeConvert {

    @Override
    public Object convert(Object value) {
        if(value == null){
            return null;
        }
        if(value instanceof Date){
            return value;
        }
        if(HRStringUtils.isEmpty(value.toString())){
            return null;
        }
        Date date = null;
        try {
            date = HRDateTimeUtils.gmtToDate(value.toString());
        } catch (KDBizException exception) {
            // If the fallback parse also fails, the ParseException is dropped and null is
            // returned.
            try {
                date = HRDateTimeUtils.parseDate(value.toString());
            } catch (ParseException e) {
            }
        }

        return date;
    }

}
