/*
 * Checks HRBaseFunction's int plus and subtract: results that fit are returned, and results past
 * either int bound throw an Exception whose message states the bound.
 */
package kd.hr.hbp.business.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The integer arithmetic that user functions (subclasses of HRBaseFunction) call refuses results outside int. */
class HRDefineFunctionTest {
    private final HRBaseFunction f = new HRBaseFunction();

    @Test
    void integerSumsAndDifferencesOutsideIntAreRefusedOnBothSides() throws Exception {
        assertEquals(-5, f.plus(-2, -3));
        // -1 - 2147483647 is exactly Integer.MIN_VALUE, so reaching the bound itself is still
        // allowed.
        assertEquals(Integer.MIN_VALUE, f.subtract(-1, Integer.MAX_VALUE));
        assertEquals("两个整数相加的结果数据过小，小于整数的最小值(-2147483648)。",
            assertThrows(Exception.class, () -> f.plus(Integer.MIN_VALUE, -1)).getMessage());
        // MAX_VALUE + 1 would wrap to MIN_VALUE in plain int arithmetic; here it must throw
        // instead.
        assertThrows(Exception.class, () -> f.plus(Integer.MAX_VALUE, 1));
        assertEquals("两个整数相减的结果数据过大，超出了整数的最大值(2147483647)。",
            assertThrows(Exception.class, () -> f.subtract(Integer.MAX_VALUE, -1)).getMessage());
        assertThrows(Exception.class, () -> f.subtract(Integer.MIN_VALUE, 1));
    }
}
