// Stand-in of the host platform class kd.bos.entity.operate.IOperationResult, written from this project's callers.
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {

    boolean isSuccess();

    String getMessage();

    /** The primary keys of the rows the operation did; the list may be changed by plug-ins. */
    List<Object> getSuccessPkIds();
}
