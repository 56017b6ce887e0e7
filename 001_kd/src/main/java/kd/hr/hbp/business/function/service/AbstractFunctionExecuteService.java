/*
 * Parses formula expressions into Expr objects and evaluates them against a map of variables
 * through HRFunctionHelper. Variables are written between dollar signs, and any δ character in
 * their names becomes an underscore: in the expression text before parsing, and in the map keys
 * before evaluation, so that both sides use the same names. Parsed expressions are kept in one
 * static cache that all subclasses share.
 */
package kd.hr.hbp.business.function.service;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;

/**
 * @description 公共执行类
 */
public abstract class AbstractFunctionExecuteService {
    /**
     * Keyed by the raw expression as given, before the dollar signs are stripped, and shared by
     * every instance.
     */
    private static final Map<String, Expr> exprMap = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(16));

    /**
     * Once the cache holds this many entries, the next new expression empties it before being
     * stored, so it holds at most 100 entries.
     */
    private static final int CACHE_MAX_VAL = 100;

    /**
     * 解析表达式公式并返回解析后的Expr类，可以前置解析
     *
     * @param expression 公式表达式
     * @return 返回解析后的Expr类
     */
    public Expr parseExpr(String expression) {
        return getExprFromCacheMap(expression);
    }

    /**
     * 公共执行公式表达式的类，在这个类里面调用具体的解析规则类进行解析
     *
     * @param expression  公式表达式
     * @param variableMap 绑定表达式的实体变量域
     * @return 公式解析后的结果
     */
    public Object execute(String expression, Map<String, Object> variableMap) {
        // Any failure in parsing or evaluation is swallowed and returns null, so callers cannot
        // tell a failure from a null result.
        try {
            return executeExpr(expression, variableMap);
        } catch (Exception exception) {
            // 无需抛异常
            return null;
        }
    }

    /**
     * 公共执行公式表达式的类，在这个类里面调用具体的解析规则类进行解析
     *
     * @param expression  公式表达式
     * @param variableMap 绑定表达式的实体变量域
     * @param expr        已解析的表达式
     * @return 公式解析后的结果
     */
    public Object execute(String expression, Expr expr, Map<String, Object> variableMap) {
        try {
            return executeExpr(expression, expr, variableMap);
        } catch (Exception exception) {
            // 无需抛异常
            return null;
        }
    }




    /**
     * PreExecute，适用于前端调用公式校验结果合法性， 给正式执行公式提供一次合法性校验的机会，可以根据需求进行前置校验。
     *
     * @param expression  公式表达式
     * @param variableMap 绑定表达式的实体变量域
     * @return 公式解析后的结果
     */
    public Object preExecute(String expression, Map<String, Object> variableMap) throws Exception {
        // Unlike execute, exceptions reach the caller here, so a formula can be checked for errors
        // before normal use.
        return executeExpr(expression, variableMap);
    }

    /**
     * 执行表达式，供execute和preExecute调用
     *
     * @param expression  公式表达式
     * @param variableMap 绑定表达式的实体变量域
     * @return 公式解析后的结果
     * @throws Exception 抛出异常到调用方处理具体解析异常
     */
    private Object executeExpr(String expression, Map<String, Object> variableMap) throws Exception {
        Expr expr = getExprFromCacheMap(expression);
        // A null map is passed on unchanged, while a non-null map is copied with its keys renamed.
        if (variableMap != null) {
            variableMap = trimVariableMap(variableMap);
        }
        return HRFunctionHelper.executeFunction(expression, expr, variableMap);
    }

    /**
     * 使用已解析的表达式执行，供execute调用
     *
     * @param expression  公式表达式
     * @param expr        已解析的表达式
     * @param variableMap 绑定表达式的实体变量域
     * @return 公式解析后的结果
     * @throws Exception 抛出异常到调用方处理具体解析异常
     */
    private Object executeExpr(String expression, Expr expr, Map<String, Object> variableMap) throws Exception {
        // The caller's Expr is used as given, without the cache, so it must come from the same
        // expression, for example from parseExpr or getExpr.
        if (variableMap != null) {
            variableMap = trimVariableMap(variableMap);
        }
        return HRFunctionHelper.executeFunction(expression, expr, variableMap);
    }

    /**
     * 从缓存中获取解析后的表达式
     *
     * @param expression 公式表达式
     * @return Expr
     */
    private Expr getExprFromCacheMap(String expression) {
        Expr expr = exprMap.get(expression);
        if (expr == null) {
            // Parsing happens outside the lock, so two threads that miss on the same expression
            // may both parse it, and the later put wins.
            String executeExpr = trimExpression(expression);
            // 公式解析
            expr = ExprParser.parse(executeExpr);
            // The size check, clear and put are done together under the map's own lock, so the
            // bound of 100 entries holds.
            synchronized (exprMap) {
                if (exprMap.size() >= CACHE_MAX_VAL) {
                    // 缓存达到上限时清空
                    exprMap.clear();
                }
                exprMap.put(expression, expr);
            }
        }
        return expr;
    }

    public void clearCache(){
        exprMap.clear();
    }

    /**
     * 将判定表达式转换成Expr，方便批量执行
     *
     * @param expression 公式表达式
     * @return 解析后的Expr
     */
    public static Expr getExpr(String expression) {
        // Parses on every call and does not touch the shared cache.
        String executeExpr = trimExpression(expression);
        return ExprParser.parse(executeExpr);
    }

    /**
     * 处理公式里字段中包含公式引擎保留字的情况，进行字符替换
     * 1.保存字段
     * 2.遍历替换
     *
     * @param expression 待执行或解析的表达式
     * @return 替换后的表达式
     */
    private static String trimExpression(String expression) {
        Set<String> variables = new HashSet<>();
        StringBuilder varSb = new StringBuilder();
        // True while the scan is inside a pair of dollar signs.
        boolean flag = false;
        for (int i = 0; i < expression.length(); i++) {
            char ex = expression.charAt(i);
            if (ex != '$' && flag) {
                varSb.append(ex);
            }
            if (ex == '$') {
                flag = !flag;
            }
            // After a closing dollar sign the collected name is saved; an empty "$$" collects
            // nothing and stays in the text as written.
            if (!flag && varSb.length() > 0) {
                variables.add(varSb.toString());
                varSb = new StringBuilder();
            }
        }

        for (String var : variables) {
            String newVar = var;
            if (var.contains("\u03b4")) {
                newVar = var.replace('\u03b4', '_');
            }
            // Removes the dollar signs and applies the δ-to-underscore renaming; for example
            // "$aδb$+1" becomes "a_b+1". The name is joined into a regular expression unescaped.
            expression = expression.replaceAll("\\$" + var + "\\$", newVar);
        }
        return expression;
    }

    /**
     * 处理变量域中包含公式引擎保留字的情况，进行字符替换
     *
     * @param variableMap 绑定表达式的实体变量域
     * @return 替换后的变量域
     */
    private Map<String, Object> trimVariableMap(Map<String, Object> variableMap) {
        Map<String, Object> newVariableMap = Maps.newHashMapWithExpectedSize(variableMap.size());
        for (Map.Entry<String, Object> varEntry : variableMap.entrySet()) {
            String fieldAlias = varEntry.getKey();
            // Renamed the same way as in trimExpression, so keys match the names in the parsed
            // expression.
            if (fieldAlias.contains("\u03b4")) {
                fieldAlias = fieldAlias.replace('\u03b4', '_');
            }
            // If two keys become the same after renaming, the entry put later in iteration order
            // replaces the earlier one.
            newVariableMap.put(fieldAlias, varEntry.getValue());
        }
        return newVariableMap;
    }
}
