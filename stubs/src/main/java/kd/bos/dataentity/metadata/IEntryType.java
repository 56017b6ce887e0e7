// Stand-in of the host platform class kd.bos.dataentity.metadata.IEntryType, written from this project's callers.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
    ISimpleProperty getSeqProperty();
}
