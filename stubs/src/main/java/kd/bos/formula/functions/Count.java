// Stand-in of the host platform class kd.bos.formula.functions.Count, written from this project's callers.
package kd.bos.formula.functions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.UDFunction;

/** COUNT(a, b, ...): how many arguments are not null. */
public class Count implements UDFunction {

    @Override
    public String getName() {
        return "COUNT";
    }

    @Override
    public Object call(Object... params) {
        List<Object> values = new ArrayList<>();
        for (Object p : params) {
            FunDef.flatten(p, values);
        }
        values.removeIf(v -> v == null);
        return values.size();
    }
}
