// Stand-in of the host platform class kd.bos.entity.operate.result.IOperateInfo, written from this project's callers.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getErrorCode();

    String getTitle();

    String getMessage();

    ErrorLevel getLevel();
}
