// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.AttachmentField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
}
