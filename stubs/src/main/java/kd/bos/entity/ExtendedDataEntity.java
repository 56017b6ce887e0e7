// Stand-in of the host platform class kd.bos.entity.ExtendedDataEntity, written from this project's callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** One row of an operation as validators see it: the data entity and its position in the batch. */
public class ExtendedDataEntity {

    private DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    /** Rows are head rows here, so there is no entry row: -1. */
    public int getRowIndex() {
        return -1;
    }

    public int getSubRowIndex() {
        return -1;
    }
}
