/*
 * Converts a value to Integer: null and Integers pass through, other numbers are narrowed, and
 * text is parsed through BigDecimal.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 *整数类型数据转换
 *
 *
 */
public class IntegerConvert extends DataTypeConvert {

    /**
     * Numbers keep their integer part ("12.0" gives 12). Blank or non-numeric text gives null.
     */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            // intValue narrows, so a Long such as 4294967297 wraps to 1, and a Double keeps only
            // its integer part.
            return ((Number) value).intValue();
        }
        String valStr = value.toString().trim();
        if (HRStringUtils.isEmpty(valStr)) {
            return null;
        }
        try {
            return new BigDecimal(valStr).intValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
