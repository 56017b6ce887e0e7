// Stand-in of the host platform class kd.bos.formula.excel.ExprList, written from this project's callers.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A bracketed list "(a, b, c)"; it evaluates to the list of its values. */
public class ExprList extends Expr {

    public List<Expr> list;

    public ExprList(List<Expr> list) {
        this.list = list;
    }

    @Override
    public Object execute(MapExecuteContext ctx) {
        List<Object> values = new ArrayList<>(list.size());
        for (Expr expr : list) {
            values.add(expr.execute(ctx));
        }
        return values;
    }

    @Override
    public String toString() {
        return list.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
    }
}
