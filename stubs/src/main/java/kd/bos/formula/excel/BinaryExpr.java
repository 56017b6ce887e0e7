// Stand-in of the host platform class kd.bos.formula.excel.BinaryExpr, written from this project's callers.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;

public class BinaryExpr extends Expr {

    private final Operator operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(Operator operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public Object execute(MapExecuteContext ctx) {
        Object l = left.execute(ctx);
        switch (operator) {
            case AND:
                return FunDef.toBool(l) && FunDef.toBool(right.execute(ctx));
            case OR:
                return FunDef.toBool(l) || FunDef.toBool(right.execute(ctx));
            default:
                break;
        }
        Object r = right.execute(ctx);
        switch (operator) {
            case EQ:
                return FunDef.compare(l, r) == 0;
            case NE:
                return FunDef.compare(l, r) != 0;
            case LT:
                return l != null && r != null && FunDef.compare(l, r) < 0;
            case GT:
                return l != null && r != null && FunDef.compare(l, r) > 0;
            case LE:
                return l != null && r != null && FunDef.compare(l, r) <= 0;
            case GE:
                return l != null && r != null && FunDef.compare(l, r) >= 0;
            case CONCAT:
                return FunDef.toText(l) + FunDef.toText(r);
            default:
                break;
        }
        // Arithmetic: a null operand gives null.
        if (l == null || r == null) {
            return null;
        }
        BigDecimal a = FunDef.toNumber(l);
        BigDecimal b = FunDef.toNumber(r);
        switch (operator) {
            case PLUS:
                return a.add(b);
            case MINUS:
                return a.subtract(b);
            case MUL:
                return a.multiply(b);
            case DIV:
                return a.divide(b, MathContext.DECIMAL128).stripTrailingZeros();
            case MOD:
                return a.remainder(b);
            default:
                if (b.signum() >= 0 && b.stripTrailingZeros().scale() <= 0) {
                    return a.pow(b.intValue());
                }
                return BigDecimal.valueOf(Math.pow(a.doubleValue(), b.doubleValue()));
        }
    }

    @Override
    public String toString() {
        return left + " " + operator.getName() + " " + right;
    }
}
