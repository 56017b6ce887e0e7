package kd.hr.hbp.business.service.complexobj.util;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 *布尔类型数据转换
 *
 *
 */
public class BooleanConvert extends DataTypeConvert {

    /**
     * Booleans are stored as "1"/"0"; "true"/"false" and numbers (non-zero is true) are read too.
     * Blank text gives null.
     */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 0.5 reads as false; a long that wraps to zero, such as
            // 4294967296, also reads as false.
            return ((Number) value).intValue() != 0;
        }
        String valStr = value.toString().trim();
        if (HRStringUtils.isEmpty(valStr)) {
            return null;
        }
        // Any other text, "yes" or "2" included, gives false rather than null.
        return "1".equals(valStr) || "true".equalsIgnoreCase(valStr);
    }

}
