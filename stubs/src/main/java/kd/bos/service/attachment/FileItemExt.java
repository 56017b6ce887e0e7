// Stand-in of the host platform class kd.bos.service.attachment.FileItemExt, written from this project's callers.
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {
    private FileSource source;
    private boolean computeDigest;

    public FileItemExt(String fileName, String path, InputStream inputStream) {
        super(fileName, path, inputStream);
    }

    public FileSource getSource() {
        return source;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public boolean isComputeDigest() {
        return computeDigest;
    }

    public void setComputeDigest(boolean computeDigest) {
        this.computeDigest = computeDigest;
    }
}
