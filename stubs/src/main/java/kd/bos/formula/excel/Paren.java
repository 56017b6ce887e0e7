// Stand-in of the host platform class kd.bos.formula.excel.Paren, written from this project's callers.
package kd.bos.formula.excel;

public class Paren extends Expr {

    private final Expr expr;

    public Paren(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public Object execute(MapExecuteContext ctx) {
        return expr.execute(ctx);
    }

    @Override
    public String toString() {
        return "(" + expr + ")";
    }
}
