// Stand-in of the host platform class kd.bos.formula.functions.Sum, written from this project's callers.
package kd.bos.formula.functions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.UDFunction;

/** SUM(a, b, ...): the sum of the non-null arguments (lists are opened). */
public class Sum implements UDFunction {

    @Override
    public String getName() {
        return "SUM";
    }

    @Override
    public Object call(Object... params) {
        List<Object> values = new ArrayList<>();
        for (Object p : params) {
            FunDef.flatten(p, values);
        }
        values.removeIf(v -> v == null);
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values) {
            sum = sum.add(FunDef.toNumber(v));
        }
        return sum;
    }
}
