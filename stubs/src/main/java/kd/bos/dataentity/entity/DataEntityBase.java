// Stand-in of the host platform class kd.bos.dataentity.entity.DataEntityBase, written from this project's callers.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
