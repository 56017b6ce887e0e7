// Stand-in of the host platform class kd.bos.formula.excel.ExprParser, written from this project's callers.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses an Excel-like formula: numbers, "text" or 'text', TRUE/FALSE/NULL, names (letters,
 * digits, '_', '.', '$'), NAME(args), (a) and (a, b), unary - + ! NOT, and the binary operators
 * of {@link Operator} ("==" reads as "=", "<>" as "!=", "&&"/"||" as and/or).
 */
public final class ExprParser {

    private final String text;
    private int pos;

    private ExprParser(String text) {
        this.text = text;
    }

    public static Expr parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty formula");
        }
        ExprParser parser = new ExprParser(text);
        Expr expr = parser.binary(1);
        parser.skipSpace();
        if (parser.pos < text.length()) {
            throw parser.error("Unexpected '" + text.charAt(parser.pos) + "'");
        }
        return expr;
    }

    private Expr binary(int minPrecedence) {
        Expr left = unary();
        while (true) {
            int start = pos;
            Operator op = readOperator();
            if (op == null || op.precedence < minPrecedence) {
                pos = start;
                return left;
            }
            // '^' binds to the right, the others to the left.
            Expr right = binary(op == Operator.POW ? op.precedence : op.precedence + 1);
            left = new BinaryExpr(op, left, right);
        }
    }

    private Operator readOperator() {
        skipSpace();
        if (pos >= text.length()) {
            return null;
        }
        for (String token : new String[] {"<=", ">=", "<>", "!=", "==", "&&", "||"}) {
            if (text.startsWith(token, pos)) {
                pos += 2;
                return Operator.of(token);
            }
        }
        char c = text.charAt(pos);
        if ("=<>&+-*/%^".indexOf(c) >= 0) {
            pos++;
            return Operator.of(String.valueOf(c));
        }
        if (Character.isLetter(c)) {
            int start = pos;
            String word = readName();
            Operator op = Operator.of(word);
            if (op == Operator.AND || op == Operator.OR) {
                return op;
            }
            pos = start;
        }
        return null;
    }

    private Expr unary() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("Formula ends too early");
        }
        char c = text.charAt(pos);
        if (c == '-' || c == '+' || (c == '!' && !text.startsWith("!=", pos))) {
            pos++;
            return new Unary(String.valueOf(c), unary());
        }
        int start = pos;
        if (Character.isLetter(c) && "not".equalsIgnoreCase(readName()) && peek() != '(') {
            // NOT takes a whole comparison: "NOT a > 3" is "NOT (a > 3)".
            return new Unary("NOT ", binary(Operator.EQ.precedence));
        }
        pos = start;
        return primary();
    }

    private Expr primary() {
        char c = text.charAt(pos);
        if (c == '"' || c == '\'') {
            return new Literal(readString(c), null);
        }
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            String token = text.substring(start, pos);
            Object value = token.contains(".") ? new BigDecimal(token) : integral(token);
            return new Literal(value, token);
        }
        if (c == '(') {
            pos++;
            List<Expr> items = args(')');
            return items.size() == 1 ? new Paren(items.get(0)) : new ExprList(items);
        }
        if (isNameStart(c)) {
            String name = readName();
            if (peek() == '(') {
                pos++;
                return new FunCall(name, args(')'));
            }
            switch (name.toLowerCase(Locale.ROOT)) {
                case "true":
                    return new Literal(Boolean.TRUE, name);
                case "false":
                    return new Literal(Boolean.FALSE, name);
                case "null":
                    return new Literal(null, name);
                default:
                    return new NamedExpr(name);
            }
        }
        throw error("Unexpected '" + c + "'");
    }

    private List<Expr> args(char close) {
        List<Expr> items = new ArrayList<>();
        if (peek() == close) {
            pos++;
            return items;
        }
        while (true) {
            items.add(binary(1));
            char c = peek();
            pos++;
            if (c == close) {
                return items;
            }
            if (c != ',') {
                throw error("Expected ',' or '" + close + "'");
            }
        }
    }

    private static Object integral(String token) {
        java.math.BigInteger value = new java.math.BigInteger(token);
        if (value.bitLength() < 32) {
            return value.intValue();
        }
        return value.bitLength() < 64 ? (Object) value.longValue() : new BigDecimal(value);
    }

    private String readString(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c != quote) {
                sb.append(c);
            } else if (pos < text.length() && text.charAt(pos) == quote) {
                sb.append(quote);
                pos++;
            } else {
                return sb.toString();
            }
        }
        throw error("Unclosed text");
    }

    private String readName() {
        int start = pos;
        while (pos < text.length() && (isNameStart(text.charAt(pos)) || Character.isDigit(text.charAt(pos))
                || text.charAt(pos) == '.')) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private char peek() {
        skipSpace();
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at " + pos + " in formula: " + text);
    }

    /** A constant. Text prints as '"text"', other constants as written. */
    static final class Literal extends Expr {
        private final Object value;
        private final String token;

        Literal(Object value, String token) {
            this.value = value;
            this.token = token;
        }

        @Override
        public Object execute(MapExecuteContext ctx) {
            return value;
        }

        @Override
        public String toString() {
            return token != null ? token : "'\"" + value + "\"'";
        }
    }

    /** Unary minus, plus and not. */
    static final class Unary extends Expr {
        private final String op;
        private final Expr operand;

        Unary(String op, Expr operand) {
            this.op = op;
            this.operand = operand;
        }

        @Override
        public Object execute(MapExecuteContext ctx) {
            Object value = operand.execute(ctx);
            if ("!".equals(op) || "NOT ".equals(op)) {
                return !FunDef.toBool(value);
            }
            if (value == null) {
                return null;
            }
            return "-".equals(op) ? FunDef.toNumber(value).negate() : FunDef.toNumber(value);
        }

        @Override
        public String toString() {
            return op + operand;
        }
    }
}
