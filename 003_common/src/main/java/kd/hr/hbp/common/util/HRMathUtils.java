/*
 * Rounds a double to a given scale with an int BigDecimal rounding mode. Example: 2.345, scale 2,
 * mode 4 (ROUND_HALF_UP) gives 2.35.
 */
package kd.hr.hbp.common.util;

import java.math.BigDecimal;

public class HRMathUtils {
    public static BigDecimal getRoundValue(double value, int scale, int decRoundMode) {
        // Any zero input returns BigDecimal.ZERO at scale 0, whatever scale was asked for.
        if (BigDecimal.valueOf(value).compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal decimal = BigDecimal.valueOf(value);
        decimal = decimal.setScale(scale, decRoundMode);
        return decimal;
    }
}
