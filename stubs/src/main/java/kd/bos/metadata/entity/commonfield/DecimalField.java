// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.DecimalField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {
}
