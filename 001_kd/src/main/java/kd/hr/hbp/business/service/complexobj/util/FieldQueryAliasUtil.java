/*
 * Builds a column alias from a dotted query field. Each "." becomes "$", a trailing "$" is added,
 * and a date-split key, when given, is appended after "!". For example, "emp.name" gives
 * emp$name$, or emp$name$!K with key K, and genFieldQueryAlias wraps the result in double quotes.
 */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 查询字段别名生成工具类
 */
public class FieldQueryAliasUtil {

  public static String genFieldQueryAlias (String queryField,
      SplitDateTypeEnum splitDateTypeEnum){
    return "\"" + genFieldQueryAliasNoQuotation(queryField,splitDateTypeEnum) + "\"";
  }

  public static String genFieldQueryAliasNoQuotation(String queryField, SplitDateTypeEnum splitDateTypeEnum) {
    // A null or empty field is rejected with a business exception rather than yielding a bare "$".
    if(HRStringUtils.isEmpty(queryField)){
      throw new KDBizException("queryfield param error");
    }
    //query field 不能包含[.]
    if(splitDateTypeEnum != null){
      return queryField.replaceAll("\\.","\\$")
          + "$"+ "!" + splitDateTypeEnum.getKey();
    }
    return queryField.replaceAll("\\.","\\$")
        + "$";
  }

}
