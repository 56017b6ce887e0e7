// Stand-in of the host platform class kd.bos.fileservice.enums.PreviewParams, written from this project's callers.
package kd.bos.fileservice.enums;

public enum PreviewParams {
    PDF_SUCCESS, NOT_NEED_CHANGE, PDF_FAIL;

    public String getEnumName() {
        return name();
    }
}
