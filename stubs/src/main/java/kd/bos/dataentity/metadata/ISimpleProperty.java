// Stand-in of the host platform class kd.bos.dataentity.metadata.ISimpleProperty, written from this project's callers.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isPrimaryKey();

    Object getDefaultValue();
}
