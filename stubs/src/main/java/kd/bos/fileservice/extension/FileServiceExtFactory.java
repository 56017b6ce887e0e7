// Stand-in of the host platform class kd.bos.fileservice.extension.FileServiceExtFactory, written from this project's callers.
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class FileServiceExtFactory {
    /** A download URL "...download.do?path=/a/b" gives "/a/b"; a plain path stays as it is. */
    private static final FileServiceExt EXT = path -> {
        if (path == null) {
            return null;
        }
        int i = path.indexOf("path=");
        if (i < 0) {
            return path;
        }
        return URLDecoder.decode(path.substring(i + 5).split("&")[0], StandardCharsets.UTF_8);
    };

    private FileServiceExtFactory() {
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return EXT;
    }
}
