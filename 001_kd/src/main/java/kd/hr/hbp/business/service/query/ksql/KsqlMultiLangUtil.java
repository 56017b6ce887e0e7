/*
 * Replaces each #{flocalid} placeholder with ? and builds an array that fills every resulting
 * parameter slot with the name of the current request language.
 */
package kd.hr.hbp.business.service.query.ksql;

import kd.bos.context.RequestContext;

/**
 * KsqlMultiLang工具类
 
 */
public class KsqlMultiLangUtil {

    public static String localTransPlaceholder(String sqlStr) {
        // The braces are escaped because replaceAll treats its first argument as a regex.
        return sqlStr.replaceAll("#\\{flocalid}", "?");
    }

    public static Object[] getSQLParams(String sqlStr) {
        Object[] params = null;
        String langStr = RequestContext.get().getLang().name();
        // 获取sql语句长度
        int len1 = sqlStr.length();
        // 替换所有#{flocalid}为?
        sqlStr = localTransPlaceholder(sqlStr);
        // 获取新的长度
        int len2 = sqlStr.length();
        // 获取#{flocalid}的长度后减一，即每次替换减少的长度
        int len3 = "#{flocalid}".length() - 1;
        // 通过长度差除以len3，获取多语格式动态参数的数量。
        int paramesCount = (len1 - len2) / len3;
        // 根据参数的数量初始化params，并为每个参数赋值。
        if (paramesCount > 0) {
            // Each replacement shortens the text by 10 characters, so two placeholders shorten it
            // by 20 and give 20 / 10 = 2 parameters. With no placeholders, the method returns
            // null.
            params = new Object[paramesCount];
            for (int j= 0; j< paramesCount; j++){
                params[j] = langStr;
            }

        }
        return params;
    }

}
