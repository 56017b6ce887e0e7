// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.RadioField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
