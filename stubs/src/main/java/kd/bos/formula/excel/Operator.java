// Stand-in of the host platform class kd.bos.formula.excel.Operator, written from this project's callers.
package kd.bos.formula.excel;

public enum Operator {
    OR("or", 1), AND("and", 2),
    EQ("=", 3), NE("!=", 3), LT("<", 3), GT(">", 3), LE("<=", 3), GE(">=", 3),
    CONCAT("&", 4), PLUS("+", 5), MINUS("-", 5), MUL("*", 6), DIV("/", 6), MOD("%", 6), POW("^", 7);

    private final String name;
    final int precedence;

    Operator(String name, int precedence) {
        this.name = name;
        this.precedence = precedence;
    }

    public String getName() {
        return name;
    }

    /** The binary operator written as the given token, or null. */
    static Operator of(String token) {
        switch (token.toLowerCase(java.util.Locale.ROOT)) {
            case "==":
                return EQ;
            case "<>":
                return NE;
            case "||":
                return OR;
            case "&&":
                return AND;
            default:
                for (Operator op : values()) {
                    if (op.name.equalsIgnoreCase(token)) {
                        return op;
                    }
                }
                return null;
        }
    }
}
