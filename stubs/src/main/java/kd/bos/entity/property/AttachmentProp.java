// Stand-in of the host platform class kd.bos.entity.property.AttachmentProp, written from this project's callers.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
