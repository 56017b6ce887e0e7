// Stand-in of the host platform class kd.bos.metadata.entity.MainEntity, written from this project's callers.
package kd.bos.metadata.entity;

/** The root item of an entity definition. */
public class MainEntity extends EntityItem<Object> {
}
