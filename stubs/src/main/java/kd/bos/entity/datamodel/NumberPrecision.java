// Stand-in of the host platform class kd.bos.entity.datamodel.NumberPrecision, written from this project's callers.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

/** A number with the precision it is shown with. */
public class NumberPrecision {

    private final BigDecimal result;
    private final int precision;

    public NumberPrecision(BigDecimal result, int precision) {
        this.result = result;
        this.precision = precision;
    }

    public BigDecimal getResult() {
        return result;
    }

    public int getPrecision() {
        return precision;
    }
}
