/*
 * Memoizes report formula results in an RptLRUCache keyed by the formula text followed by
 * paramMap.toString(). On a cache miss, both getFormulaVal overloads turn Boolean parameters into
 * "1"/"0" strings, run ReportFunctionExecuteService and store the result.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;

/**
 *  缓存公式计算结果
 */
public class ReportFunctionExecuteByCache {

    /**
     * 从缓存的LruCache中获取结果
     * @param formula excel函数字符串
     */
    public static Object getFormulaVal(RptLRUCache<String, Object> lruCache, String formula, Expr expr, Map<String, Object> paramMap){
        // The key is built before the Boolean values are converted, so a later call with the same
        // original map finds this entry.
        String cacheKey = formula + paramMap.toString();
        Object val = lruCache.get(cacheKey);
        // A null result is stored but reads back as a miss, so it is recomputed on every call.
        if(val == null){
            //参数中有boolean类型的可能报类型错误
            handleBooleanParam(paramMap);
            val = ReportFunctionExecuteService.getInstance().execute(formula, expr, paramMap);
            lruCache.put(cacheKey, val);
        }
        return val;
    }

    /**
     * 从缓存的LruCache中获取结果
     * @param formula excel函数字符串
     */
    public static Object getFormulaVal(RptLRUCache<String, Object> lruCache,String formula, Map<String, Object> paramMap){
        String cacheKey = formula + paramMap.toString();
        Object val = lruCache.get(cacheKey);
        if(val == null){
            //参数中有boolean类型的可能报类型错误
            handleBooleanParam(paramMap);
            val = ReportFunctionExecuteService.getInstance().execute(formula, paramMap);
            lruCache.put(cacheKey, val);
        }
        return val;
    }

    //boolean类型的可能报错
    private static void handleBooleanParam(Map<String, Object> paramMap) {
        // Changes the caller's map in place: Boolean.TRUE becomes "1" and any other Boolean
        // becomes "0".
        paramMap.forEach((fieldKey, param) -> {
            if (param instanceof Boolean) {
                paramMap.put(fieldKey, param == Boolean.TRUE ? "1" : "0");
            }
        });
    }
}
