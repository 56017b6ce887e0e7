// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.TextField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
}
