/*
 * Converts a value to BigDecimal: null and existing BigDecimals pass through, other number types
 * are widened, and anything else is read from its trimmed string form.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 *小数类型数据转换
 *
 *
 */
public class BigDecimalConvert extends DataTypeConvert {

    /**
     * Blank or non-numeric text gives null.
     */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        // valueOf goes through the double's string form, so a Double 0.1 becomes 0.1 rather than
        // the long binary expansion that new BigDecimal(double) would give.
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String valStr = value.toString().trim();
        if (HRStringUtils.isEmpty(valStr)) {
            return null;
        }
        try {
            return new BigDecimal(valStr);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
