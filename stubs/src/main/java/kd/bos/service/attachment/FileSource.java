// Stand-in of the host platform class kd.bos.service.attachment.FileSource, written from this project's callers.
package kd.bos.service.attachment;

public enum FileSource {
    ATTACHMENT_FIELD, ATTACHMENT_PANEL
}
