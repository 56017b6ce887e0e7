// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.AttachmentCountField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<Object> {
}
