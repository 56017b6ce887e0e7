// Stand-in of the host platform class kd.bos.dataentity.metadata.ICollectionProperty, written from this project's callers.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
