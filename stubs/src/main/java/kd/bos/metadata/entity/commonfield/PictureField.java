// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.PictureField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
