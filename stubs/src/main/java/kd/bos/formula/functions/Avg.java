// Stand-in of the host platform class kd.bos.formula.functions.Avg, written from this project's callers.
package kd.bos.formula.functions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.UDFunction;

/** AVG(a, b, ...): the mean of the non-null arguments, null when there is none. */
public class Avg implements UDFunction {

    @Override
    public String getName() {
        return "AVG";
    }

    @Override
    public Object call(Object... params) {
        List<Object> values = new ArrayList<>();
        for (Object p : params) {
            FunDef.flatten(p, values);
        }
        values.removeIf(v -> v == null);
        if (values.isEmpty()) {
            return null;
        }
        BigDecimal sum = (BigDecimal) new Sum().call(values);
        return sum.divide(BigDecimal.valueOf(values.size()), java.math.MathContext.DECIMAL128).stripTrailingZeros();
    }
}
