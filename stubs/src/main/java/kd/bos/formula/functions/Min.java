// Stand-in of the host platform class kd.bos.formula.functions.Min, written from this project's callers.
package kd.bos.formula.functions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.UDFunction;

/** MIN(a, b, ...): the smallest non-null argument, null when there is none. */
public class Min implements UDFunction {

    @Override
    public String getName() {
        return "MIN";
    }

    @Override
    public Object call(Object... params) {
        List<Object> values = new ArrayList<>();
        for (Object p : params) {
            FunDef.flatten(p, values);
        }
        values.removeIf(v -> v == null);
        BigDecimal min = null;
        for (Object v : values) {
            BigDecimal n = FunDef.toNumber(v);
            min = min == null || n.compareTo(min) < 0 ? n : min;
        }
        return min;
    }
}
