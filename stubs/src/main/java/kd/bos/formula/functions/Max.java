// Stand-in of the host platform class kd.bos.formula.functions.Max, written from this project's callers.
package kd.bos.formula.functions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.UDFunction;

/** MAX(a, b, ...): the largest non-null argument, null when there is none. */
public class Max implements UDFunction {

    @Override
    public String getName() {
        return "MAX";
    }

    @Override
    public Object call(Object... params) {
        List<Object> values = new ArrayList<>();
        for (Object p : params) {
            FunDef.flatten(p, values);
        }
        values.removeIf(v -> v == null);
        BigDecimal max = null;
        for (Object v : values) {
            BigDecimal n = FunDef.toNumber(v);
            max = max == null || n.compareTo(max) > 0 ? n : max;
        }
        return max;
    }
}
