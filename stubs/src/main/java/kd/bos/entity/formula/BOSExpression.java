// Stand-in of the host platform class kd.bos.entity.formula.BOSExpression, written from this project's callers.
package kd.bos.entity.formula;

import java.io.Serializable;

/** A condition written as formula text; the project only keeps it. */
public class BOSExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
