/*
 * Declares one batch action per lifecycle step on entity data objects. Each takes an array of
 * DynamicObject and reports the outcome as an OperationResult, leaving the entity and operation
 * key to implementations.
 */
package kd.hr.hbp.business.service.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface IHRMPEntityOperateService {

    OperationResult addNew(DynamicObject[] dys);
    OperationResult modify(DynamicObject[] dys);
    OperationResult enable(DynamicObject[] dys);
    OperationResult disable(DynamicObject[] dys);
    OperationResult audit(DynamicObject[] dys);
    OperationResult unAudit(DynamicObject[] dys);
    OperationResult submit(DynamicObject[] dys);
    OperationResult unSubmit(DynamicObject[] dys);
    OperationResult edit(DynamicObject[] dys);
    OperationResult delete(DynamicObject[] dys);
}
