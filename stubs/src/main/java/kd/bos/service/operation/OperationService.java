// Stand-in of the host platform class kd.bos.service.operation.OperationService, written from this project's callers.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;

public interface OperationService {
    String invokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option);
}
