/*
 * Turns a value into its storage form. A Date becomes a string formatted in the time zone that
 * KDDateUtils gives when the converter is created, numeric text becomes an Integer, and other text
 * is returned as is.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Date;
import java.util.TimeZone;

import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 日期分割转换
 *
 *
 */
@ExcludeFromJacocoGeneratedReport
public class DateSplitConvert extends DataTypeConvert{

    private final TimeZone timeZone = KDDateUtils.getTimeZone();

    @Override
    public Object convert(Object value) {
        if(value == null){
            return null;
        }
        if(value instanceof Date){
            return HRDateTimeUtils.format((Date) value, timeZone);
        }
        String valStr = value.toString();
        if(HRStringUtils.isEmpty(valStr)){
            return null;
        }
        if(StringUtils.isNumeric(valStr)){
            // When the numeric text contains a dot after its first character, only the part before
            // the dot is parsed.
            if(valStr.indexOf(".") > 0){
                valStr = valStr.substring(0,valStr.indexOf("."));
            }
            return Integer.parseInt(valStr);
        }
        return valStr;
    }

}
