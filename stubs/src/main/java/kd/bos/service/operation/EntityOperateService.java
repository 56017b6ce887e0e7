// Stand-in of the host platform class kd.bos.service.operation.EntityOperateService, written from this project's callers.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** One operation on one entity; excute runs it through the operation pipeline with the entity's plug-ins. */
public class EntityOperateService {
    protected MainEntityType billEntityType;
    protected String operateKey;
    private OperateOption option = OperateOption.create();
    private final ExtendedDataEntitySet extendDataEntitySet = new ExtendedDataEntitySet();

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void initialize(MainEntityType entityType, String operateKey, DynamicObject[] dataEntities) {
        this.billEntityType = entityType;
        this.operateKey = operateKey;
        setDataEntities(dataEntities);
    }

    protected void setDataEntities(DynamicObject[] dataEntities) {
    }

    public ExtendedDataEntitySet getExtendDataEntitySet() {
        return extendDataEntitySet;
    }

    public OperationResult excute(DynamicObject[] dataEntities) {
        return OperationServiceHelper.executeOperate(operateKey, billEntityType.getName(), dataEntities, option);
    }
}
