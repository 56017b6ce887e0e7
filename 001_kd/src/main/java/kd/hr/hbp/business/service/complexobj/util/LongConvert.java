/*
 * Converts a value to Long for long fields: null and Long pass through, other numbers are
 * narrowed, and text is parsed as a decimal.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 *长整数类型数据转换
 *
 *
 */
public class LongConvert extends DataTypeConvert {

    /**
     * Numbers keep their integer part. Blank or non-numeric text gives null.
     */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String valStr = value.toString().trim();
        if (HRStringUtils.isEmpty(valStr)) {
            return null;
        }
        try {
            // Parsing through BigDecimal accepts fractions and exponents. For example, "12.9"
            // gives 12 and "1e3" gives 1000.
            return new BigDecimal(valStr).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
