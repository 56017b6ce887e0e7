/*
 * Stands in for the platform's no-op operation. After the base class stores the entities, it also
 * parses the extend data entity set from them against the metadata looked up by the bill entity
 * type's name.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.operation.Donothing;

/**
 * 继承Donothing的扩展，用于设置extendDataEntitySet字段。
 */
public class HRMPDonothingService extends Donothing{

    @Override
    protected void setDataEntities(DynamicObject[] dataEntities) {
        super.setDataEntities(dataEntities);
        String headEntityKey = billEntityType.getName();
        this.getExtendDataEntitySet().Parse(dataEntities, EntityMetadataCache.getDataEntityType(headEntityKey));
    }

}
