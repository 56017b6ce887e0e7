/*
 * Holds one formula function's name and call template and evaluates it with ExprParser. Each
 * evaluation creates a fresh MapExecuteContext and registers every user-defined function from
 * HRFunctionHelper. Calls with arguments first rewrite the shared template so it has exactly one
 * placeholder per argument. They then render each argument as a literal and fill the template,
 * which is why those two steps run under the instance lock. Instances come shared from
 * ExprExecuteHelper's map, so one executor serves all callers of a function code.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.Date;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.common.util.DateUtils;

/**
 * 表达式执行器类
 */
public class ExprExecutor {
    /**
     * 函数编码 ROUND
     */
    private String funCode;

    /**
     * 函数格式化字符串
     */
    private String formateString;

    public ExprExecutor(String funCode, String formateString) {
        this.funCode = funCode;
        this.formateString = formateString;
    }

    /**
     * 执行无参方法
     */
    public Object execute() {
        // The stored template is parsed as is, which suits argument-free templates such as NOW()
        // and GetCurrUserId().
        Expr expr = ExprParser.parse(this.formateString);
        MapExecuteContext ctx = new MapExecuteContext();
        HRFunctionHelper.getMapFunc().values().forEach(ctx::addUDFunction);
        return expr.execute(ctx);
    }

    /**
     * 执行有参方法
     */
    public Object execute(Object... args) {
        String expression;
        // rebuildFormatString overwrites the shared formateString. Rebuilding and formatting
        // together under the lock keeps another thread from filling a template sized for a
        // different argument count.
        synchronized (this) {
            rebuildFormatString(args);
            expression = getExpression(args);
        }
        // For IF, the quoted first argument is swapped for its raw text, so a condition passed as
        // the string 1>0 runs as an expression instead of a text literal.
        if(funCode.equalsIgnoreCase("IF")){
            expression = expression.replace("\"" + args[0] + "\"", args[0].toString());
        }
        Expr expr = ExprParser.parse(expression);
        MapExecuteContext ctx = new MapExecuteContext();
        HRFunctionHelper.getMapFunc().values().forEach(ctx::addUDFunction);
        return expr.execute(ctx);
    }


    /**
     * 重新定义formateString
     *
     */
    private void rebuildFormatString(Object... args) {
        // Three arguments produce "%s , %s , %s". Zero arguments produce an empty list, giving a
        // call with no parameters.
        StringBuilder params = new StringBuilder();
        for (int idx = 0; idx < args.length; idx++) {
            params.append("%s");
            if (idx < args.length - 1) {
                params.append(" , ");
            }
        }
        // Text up to the first "(" and from the first ")" is kept. With three arguments,
        // "ROUND(%s, %s)" becomes "ROUND(%s , %s , %s)".
        formateString = formateString.substring(0, formateString.indexOf("(") + 1) + params + formateString.substring(formateString.indexOf(")"));
    }

    /**
     * 生成表达式
     *
     * @param args 参数列表
     * @return 表达式
     */
    public String getExpression(Object... args) {
        // With null or no arguments, the template is returned unfilled.
        if (args != null && args.length > 0) {
            Object[] strs = new String[args.length];
            for (int idx = 0; idx < args.length; idx++) {
                if (args[idx] instanceof Date) {
                    // A Date becomes a nested DATE("...") call built from DateUtils.getDate, so
                    // the parser receives a date value rather than text.
                    strs[idx] = "DATE(\"" + DateUtils.getDate((Date) args[idx]) + "\")";
                } else if (args[idx] instanceof String) {
                    strs[idx] = "\"" + processString((String) args[idx]) + "\"";
                } else {
                    // Numbers, booleans and null are inserted as raw text, so null becomes the
                    // token null.
                    strs[idx] = String.valueOf(args[idx]);
                }

            }
            return String.format(this.formateString, strs);
        }
        return this.formateString;
    }


    public String getFunCode() {
        return funCode;
    }

    public void setFunCode(String funCode) {
        this.funCode = funCode;
    }

    /**
     * 转义字符串中的双引号
     *
     * @param str 原字符串
     * @return 处理后的字符串
     */
    private String processString(String str) {
        if (str != null) {
            // Each double quote becomes "&'"'&". For example, a"b turns into "a"&'"'&"b" once
            // wrapped, which closes the literal, concatenates a single-quoted quote and reopens
            // it.
            return str.replace("\"", "\"&'\"'&\"");
        }
        return null;
    }

}
