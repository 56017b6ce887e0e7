// Stand-in of the host platform class kd.bos.dataentity.metadata.ILocaleProperty, written from this project's callers.
package kd.bos.dataentity.metadata;

public interface ILocaleProperty extends ISimpleProperty {
}
