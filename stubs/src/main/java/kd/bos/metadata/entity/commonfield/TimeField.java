// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.TimeField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class TimeField extends Field<Object> {
}
