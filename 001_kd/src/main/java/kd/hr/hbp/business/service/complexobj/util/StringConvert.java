package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;

/**
 *字符类型数据转换
 *
 *
 */
public class StringConvert extends DataTypeConvert {

    /**
     * Booleans become their stored form "1"/"0", so this also serves boolean fields when values
     * are compared with the database. Decimals are written without exponent.
     */
    @Override
    public Object convert(Object value) {
        // An existing string is returned unchanged, not trimmed.
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: new BigDecimal("1E+3") gives "1000" here, where
            // toString would give "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

}
