// Stand-in of the host platform class kd.bos.cache.tempfile.TempFileCacheDownloadable, written from this project's callers.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    interface Content {
        String getFilename();

        InputStream getInputStream();
    }
}
