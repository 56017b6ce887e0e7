/*
 * Runs an entity operation locally on in-memory objects, for the entity number given at
 * construction. localInvokeOperation looks up that entity's metadata and picks an
 * EntityOperateService by operation key: HRMPSaveService for "save", and HRMPDonothingService in
 * place of any Donothing. It then sets the option, initializes the operation with the entities and
 * executes it inside a trace span. invokeOperation does the same and returns the result serialized
 * as a string.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.Donothing;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.EntityOperateTypes;
import kd.bos.service.operation.OperationService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRMPOperationServiceImpl implements OperationService {

    private static final Log LOGGER = LogFactory.getLog(HRMPOperationServiceImpl.class);
    private String entityNumber;

    public HRMPOperationServiceImpl(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The result is serialized with complex properties included, so nested values inside it are
     * kept in the string.
     */
    public String invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult operationResult = localInvokeOperation(operationKey, dataEntities, option);
        return this.serializeOperationResult(operationResult);
    }

    @Override
    public String invokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        return null;
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        try (TraceSpan span = Tracer.create("OperationService", operationKey);){

        OperationResult operationResult = new OperationResult();

        // An empty array returns success without reading metadata or creating an operation.
        // dataEntities must not be null, since its length is read first.
        if(dataEntities.length == 0) {
            operationResult.setSuccess(true);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("--------------------localInvokeOperation-------------------entityNumber=" + this.entityNumber + ",mainEntityType=" + mainEntityType.getName());
            }

            // Setup runs outside the inner try, so errors from metadata lookup or initialization
            // propagate as thrown and are not wrapped in KDException.
            EntityOperateService operate = this.initializeOperate(operationKey, mainEntityType, dataEntities, option);

            try {
                operationResult = operate.excute(dataEntities);
            } catch (KDBizException e) {
                // 工作流调用时业务异常直接抛出，其余情况写入操作结果
                if (option == null || !HRStringUtils.equalsIgnoreCase(option.getVariableValue("WF",""), "TRUE")) {
                    // A null option counts as a non-workflow call. Example: a KDBizException with
                    // message "X" yields a result with success false and message "X".
                    operationResult.setSuccess(false);
                    operationResult.setMessage(e.getMessage());
                } else {
                    // Rethrown unchanged: the following catch (Exception) does not see exceptions
                    // thrown from a sibling catch block.
                    throw e;
                }
            } catch (Exception e) {
                // Any other exception is wrapped with BosErrorCode.operationFailed, using its
                // message as the argument.
                throw new KDException(e, BosErrorCode.operationFailed, new Object[]{e.getMessage()});
            }
        }

        return operationResult;
        }
    }

    protected void setDataEntities(DynamicObject[] dataEntities) {
    }

    private String serializeOperationResult(OperationResult operationResult) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        return DataEntitySerializer.serializerToString(operationResult, option);
    }

    private EntityOperateService initializeOperate(String operationKey, MainEntityType mainEntityType, DynamicObject[] dataEntities, OperateOption option) {
        EntityOperateService operate = this.createOperation(operationKey, mainEntityType.getName());
        // A null option is replaced with an empty one, so the operation always receives an option.
        operate.setOption(option != null ? option : OperateOption.create());
        operate.initialize(mainEntityType, operationKey, dataEntities);
        return operate;
    }

    /**
     * The "save" key ignores the entity's operation metadata. Other keys need a metadata entry for
     * entityKey and operationKey whose "type" names the operation class. Any result that is a
     * Donothing, subclasses included, is replaced by HRMPDonothingService.
     */
    private EntityOperateService createOperation(String operationKey, String entityKey) {
        switch(operationKey) {
            case "save":
                EntityOperateService operate = new HRMPSaveService();
                return operate;
            default:
                Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entityKey, operationKey);
                String type = (String)op.get("type");
                operate = (EntityOperateService) EntityOperateTypes.createEntityOperate(type);
                if(operate instanceof Donothing) {
                    operate = new HRMPDonothingService();
                }
                return operate;
        }
    }

}
