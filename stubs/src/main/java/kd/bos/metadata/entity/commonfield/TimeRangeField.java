// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.TimeRangeField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field<Object> {
}
