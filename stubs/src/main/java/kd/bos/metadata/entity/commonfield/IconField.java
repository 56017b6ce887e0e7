// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.IconField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field<Object> {
}
