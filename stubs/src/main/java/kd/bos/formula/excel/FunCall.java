// Stand-in of the host platform class kd.bos.formula.excel.FunCall, written from this project's callers.
package kd.bos.formula.excel;

import java.util.List;
import java.util.stream.Collectors;

/** A call "NAME(a, b)": a user function of the context first, else a built-in of FunDef. */
public class FunCall extends Expr {

    private final String name;
    private final List<Expr> params;

    public FunCall(String name, List<Expr> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public List<Expr> getParams() {
        return params;
    }

    @Override
    public Object execute(MapExecuteContext ctx) {
        UDFunction udf = ctx.getUDFunction(name);
        if (udf == null) {
            return FunDef.call(name, params, ctx);
        }
        Object[] args = new Object[params.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = params.get(i).execute(ctx);
        }
        return udf.call(args);
    }

    @Override
    public String toString() {
        return params.stream().map(String::valueOf).collect(Collectors.joining(", ", name + "(", ")"));
    }
}
