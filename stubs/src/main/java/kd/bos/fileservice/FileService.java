// Stand-in of the host platform class kd.bos.fileservice.FileService, written from this project's callers.
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.fileservice.extension.FileServiceExt;

public interface FileService {
    /** Stores the item's stream under its path and returns the path it was stored under. */
    String upload(FileItem item);

    /** Pictures are stored as given: there is no image compressor. */
    String compressPicUpload(FileItem item, long maxSizeKb);

    InputStream getInputStream(String path);

    void delete(String path);

    FileServiceExt getFileServiceExt();
}
