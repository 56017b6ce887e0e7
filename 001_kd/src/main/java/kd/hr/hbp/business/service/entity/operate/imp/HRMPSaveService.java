/*
 * Save operation that, after the base class's setDataEntities runs, also parses the extend data
 * entity set from the same entities using metadata looked up by the bill entity type's name.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.operation.Save;

/**
 * 继承Save的扩展，用于设置extendDataEntitySet字段。
 */
public class HRMPSaveService extends Save {

    @Override
    protected void setDataEntities(DynamicObject[] dataEntities) {
        super.setDataEntities(dataEntities);
        String headEntityKey = billEntityType.getName();
        this.getExtendDataEntitySet().Parse(dataEntities, EntityMetadataCache.getDataEntityType(headEntityKey));
    }

}
