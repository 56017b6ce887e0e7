// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.DateField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<Object> {
}
