// Stand-in of the host platform class kd.bos.fileservice.preview.PreviewServiceFactory, written from this project's callers.
package kd.bos.fileservice.preview;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;

/** There is no document converter: a PDF is handed back as it is, anything else fails to convert. */
public final class PreviewServiceFactory {
    private PreviewServiceFactory() {
    }

    public static PreviewService getPreviewService(FileService fileService) {
        return (fileName, url, userAgent) -> {
            Map<String, Object> result = new HashMap<>();
            if (fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                result.put("status", PreviewParams.NOT_NEED_CHANGE.getEnumName());
                result.put("result", fileService.getInputStream(url));
            } else {
                result.put("status", PreviewParams.PDF_FAIL.getEnumName());
                result.put("result", "no document converter for " + fileName);
            }
            return result;
        };
    }
}
