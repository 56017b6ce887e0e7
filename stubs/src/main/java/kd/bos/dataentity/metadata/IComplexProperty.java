// Stand-in of the host platform class kd.bos.dataentity.metadata.IComplexProperty, written from this project's callers.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();

    ISimpleProperty getRefIdProp();
}
