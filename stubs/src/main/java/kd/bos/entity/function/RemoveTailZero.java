// Stand-in of the host platform class kd.bos.entity.function.RemoveTailZero, written from this project's callers.
package kd.bos.entity.function;

import java.math.BigDecimal;

import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.UDFunction;

/** RemoveTailZero(x): the number without trailing zeros after the point, as plain text. */
public class RemoveTailZero implements UDFunction {

    @Override
    public String getName() {
        return "RemoveTailZero";
    }

    @Override
    public Object call(Object... params) {
        if (params.length == 0 || params[0] == null || "".equals(params[0])) {
            return null;
        }
        BigDecimal value = FunDef.toNumber(params[0]).stripTrailingZeros();
        return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
    }
}
