// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.CheckBoxField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {
}
