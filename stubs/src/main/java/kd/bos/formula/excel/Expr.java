// Stand-in of the host platform class kd.bos.formula.excel.Expr, written from this project's callers.
package kd.bos.formula.excel;

/** A node of a parsed formula; toString gives the formula text back. */
public abstract class Expr {

    public abstract Object execute(MapExecuteContext ctx);
}
