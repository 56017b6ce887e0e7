// Stand-in of the host platform class kd.bos.formula.excel.NamedExpr, written from this project's callers.
package kd.bos.formula.excel;

/** A name in a formula, read from the context's variables. It wraps no sub-expression. */
public class NamedExpr extends Expr {

    private final String name;

    public NamedExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Expr getExpr() {
        return null;
    }

    @Override
    public Object execute(MapExecuteContext ctx) {
        return ctx.getVariable(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
