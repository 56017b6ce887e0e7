// Stand-in of the host platform class kd.bos.dataentity.metadata.IJoinProperty, written from this project's callers.
package kd.bos.dataentity.metadata;

public interface IJoinProperty extends IComplexProperty {
}
