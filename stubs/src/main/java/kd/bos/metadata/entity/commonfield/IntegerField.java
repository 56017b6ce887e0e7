// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.IntegerField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Object> {
}
