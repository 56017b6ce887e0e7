// Stand-in of the host platform class kd.bos.cache.CacheFactory, written from this project's callers.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;

/** All caches live in this JVM; temporary files live in a temp folder. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final String TEMPFILE_CONFIG_KEY = "tempfile";

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final Map<String, IAppCache> appCaches = new ConcurrentHashMap<>();
    private final TempFiles tempFiles = new TempFiles();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    public IAppCache getAppCache(String appName) {
        return appCaches.computeIfAbsent(appName, k -> new AppCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    /**
     * Values are kept as JSON text in a map inside this JVM, so unlike the platform's shared
     * application cache, other nodes never see them and they are lost when the process ends.
     */
    private static final class AppCache implements IAppCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            String s = values.get(key);
            if (s == null || type == String.class) {
                return (T) s;
            }
            return JSON.parseObject(s, type);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    /**
     * The files sit in a local temp folder and their ids live in a map in this JVM, so unlike the
     * platform's temporary-file cache, a URL from saveAsUrl can only be read back by this same
     * process.
     */
    private static final class TempFiles implements TempFileCache, TempFileCacheDownloadable {
        private final Map<String, String[]> files = new ConcurrentHashMap<>(); // id -> {path, name, expiry}
        private Path dir;

        private synchronized Path dir() throws IOException {
            if (dir == null) {
                dir = Files.createTempDirectory("tempfilecache");
            }
            return dir;
        }

        @Override
        public String saveAsUrl(String name, InputStream in, int timeout) {
            String id = "tempfile-" + UUID.randomUUID();
            try {
                Path file = dir().resolve(id);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                long expiry = System.currentTimeMillis() + Math.max(timeout, 1) * 1000L;
                files.put(id, new String[] {file.toString(), name, String.valueOf(expiry)});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            RequestContext rc = RequestContext.get();
            String base = rc == null || rc.getClientFullContextPath() == null ? "http://localhost/" : rc.getClientFullContextPath();
            if (!base.endsWith("/")) {
                base += "/";
            }
            return base + "tempfile/download.do?configKey=" + TEMPFILE_CONFIG_KEY + "&id=" + id;
        }

        @Override
        public InputStream getInputStream(String url) {
            int i = url.indexOf("id=");
            String id = i < 0 ? url : url.substring(i + 3).split("&")[0];
            return get(TEMPFILE_CONFIG_KEY, id).getInputStream();
        }

        @Override
        public Content get(String configKey, String id) {
            String[] f = files.get(id);
            if (f == null || Long.parseLong(f[2]) < System.currentTimeMillis()) {
                return null;
            }
            return new Content() {
                @Override
                public String getFilename() {
                    return f[1];
                }

                @Override
                public InputStream getInputStream() {
                    try {
                        return new ByteArrayInputStream(Files.readAllBytes(Path.of(f[0])));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            };
        }
    }
}
