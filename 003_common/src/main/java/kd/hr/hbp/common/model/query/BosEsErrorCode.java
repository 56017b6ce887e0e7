package kd.hr.hbp.common.model.query;

import kd.bos.exception.ErrorCode;

/**
 * ES 异常定义
 */
public class BosEsErrorCode {
  public static final String BOS_ES_ERROR_CODE_PREFIX = "bos.es";

  /**
   * @param subCode ES 错误提示码
   * @param msg 异常提示信息
   * @return 带 ES 前缀的错误码
   */
  private static final ErrorCode bos(String subCode, String msg) {
    // The sub code is joined to the prefix with no separator, so "esException" gives the code
    // "bos.esesException".
    return new ErrorCode(BOS_ES_ERROR_CODE_PREFIX + subCode, msg);

  }

  private BosEsErrorCode() {
    // prevent init
  }

  /**
   * The message is only "%s", so the whole text comes from the argument supplied when the error is
   * raised.
   */
  public static final ErrorCode esException = bos("esException", "%s");

}
