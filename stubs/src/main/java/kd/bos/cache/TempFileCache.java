// Stand-in of the host platform class kd.bos.cache.TempFileCache, written from this project's callers.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Stores the stream as a temporary file and returns its download URL; timeout in seconds. */
    String saveAsUrl(String name, InputStream in, int timeout);

    /** Reads back a file stored by saveAsUrl, given its URL (or the part of it holding the id). */
    InputStream getInputStream(String url);
}
