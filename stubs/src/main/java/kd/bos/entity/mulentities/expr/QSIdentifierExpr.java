// Stand-in of the host platform class kd.bos.entity.mulentities.expr.QSIdentifierExpr, written from this project's callers.
package kd.bos.entity.mulentities.expr;

import java.io.Serializable;

public class QSIdentifierExpr implements Serializable {
    private String expr;

    public QSIdentifierExpr() {
    }

    public QSIdentifierExpr(String expr) {
        this.expr = expr;
    }

    public String getExpr() { return expr; }
    public void setExpr(String expr) { this.expr = expr; }

    @Override
    public String toString() {
        return expr;
    }
}
