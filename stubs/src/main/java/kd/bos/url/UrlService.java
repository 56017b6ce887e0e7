// Stand-in of the host platform class kd.bos.url.UrlService, written from this project's callers.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;

public final class UrlService {
    private UrlService() {
    }

    /** A full URL stays as it is; a stored file path becomes the download URL of the current client. */
    public static String getImageFullUrl(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        RequestContext rc = RequestContext.get();
        String base = rc == null || rc.getClientFullContextPath() == null ? "" : rc.getClientFullContextPath();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/attachment/download.do?path=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }
}
