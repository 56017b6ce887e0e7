// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.ComboField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<Object> {
}
