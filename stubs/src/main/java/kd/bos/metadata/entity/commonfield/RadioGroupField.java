// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.RadioGroupField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<Object> {
}
