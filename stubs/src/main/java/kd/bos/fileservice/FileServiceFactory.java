// Stand-in of the host platform class kd.bos.fileservice.FileServiceFactory, written from this project's callers.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;

/** The attachment file service keeps its files in a temp folder, under the path each file is uploaded with. */
public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new FolderFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    private static final class FolderFileService implements FileService {
        private Path root;

        private synchronized Path file(String path) throws IOException {
            if (root == null) {
                root = Files.createTempDirectory("fileservice");
            }
            String rel = getFileServiceExt().getRealPath(path).replace('\\', '/').replaceAll("^/+", "");
            Path p = root.resolve(rel).normalize();
            if (!p.startsWith(root)) {
                throw new IllegalArgumentException("path outside the file store: " + path);
            }
            return p;
        }

        @Override
        public String upload(FileItem item) {
            String path = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
            try {
                Path p = file(path);
                if (item.isCreateNewFileWhenExists()) {
                    int n = 1;
                    String base = path;
                    while (Files.exists(p)) {
                        int dot = base.lastIndexOf('.');
                        path = dot > base.lastIndexOf('/') ? base.substring(0, dot) + "(" + n + ")" + base.substring(dot)
                            : base + "(" + n + ")";
                        p = file(path);
                        n++;
                    }
                }
                Files.createDirectories(p.getParent());
                try (InputStream in = item.getInputStream()) {
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public String compressPicUpload(FileItem item, long maxSizeKb) {
            return upload(item);
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void delete(String path) {
            try {
                Files.deleteIfExists(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public FileServiceExt getFileServiceExt() {
            return FileServiceExtFactory.getAttachFileServiceExt();
        }
    }
}
