// Stand-in of the host platform class kd.bos.fileservice.extension.FileServiceExt, written from this project's callers.
package kd.bos.fileservice.extension;

public interface FileServiceExt {
    String getRealPath(String path);
}
