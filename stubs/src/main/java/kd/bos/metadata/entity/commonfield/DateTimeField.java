// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.DateTimeField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<Object> {
}
