// Stand-in of the host platform class kd.bos.fileservice.preview.PreviewService, written from this project's callers.
package kd.bos.fileservice.preview;

import java.util.Map;

public interface PreviewService {
    /** Returns "status" (a PreviewParams name) and "result" (an InputStream of the PDF, or a message). */
    Map<String, Object> preview(String fileName, String url, String userAgent);
}
