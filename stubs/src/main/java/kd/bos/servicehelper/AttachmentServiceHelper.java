// Stand-in of the host platform class kd.bos.servicehelper.AttachmentServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;

/**
 * Attachment panels: per (form, pk, panel) a list of attachment maps ("uid", "name", "url", "size" ...), kept in memory;
 * the files themselves sit in the attachment file service.
 */
public final class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();
    private static final AtomicLong UID = new AtomicLong(System.currentTimeMillis());

    private AttachmentServiceHelper() {
    }

    /** There is no picture compressor: 0 means "do not compress". */
    public static long getCompressPicSize() {
        return 0L;
    }

    public static String generateUid() {
        return "rc-upload-" + UID.incrementAndGet();
    }

    /** Files of the given attachments that still sit in the temp-file cache are moved to the file service. */
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        for (Object list : attachmentInfo.values()) {
            for (Object o : (List<?>) list) {
                @SuppressWarnings("unchecked")
                Map<String, Object> att = (Map<String, Object>) o;
                RequestContext rc = RequestContext.get();
                String name = String.valueOf(att.get("name"));
                String path = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), appId, formId, pkId, name);
                att.put("url", persistTempFile(path, String.valueOf(att.get("url"))));
            }
        }
    }

    /** Stand-in helper: a temp-file URL is copied to the file service under path; other URLs come back unchanged. */
    public static String persistTempFile(String path, String url) {
        if (url == null || !url.contains("tempfile/download.do")) {
            return url;
        }
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        String name = path.substring(path.lastIndexOf('/') + 1);
        FileItem item = new FileItem(name, path.startsWith("/") ? path : "/" + path, in);
        item.setCreateNewFileWhenExists(true);
        return FileServiceFactory.getAttachmentFileService().upload(item);
    }

    public static void upload(String formId, Object pkId, String panelKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> panel = PANELS.computeIfAbsent(key(formId, pkId, panelKey), k -> new ArrayList<>());
        synchronized (panel) {
            for (Map<String, Object> att : attachments) {
                Map<String, Object> copy = new HashMap<>(att);
                copy.putIfAbsent("uid", generateUid());
                panel.removeIf(a -> a.get("uid").equals(copy.get("uid")));
                panel.add(copy);
            }
        }
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey) {
        List<Map<String, Object>> panel = PANELS.getOrDefault(key(formId, pkId, panelKey), new ArrayList<>());
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (panel) {
            panel.forEach(a -> result.add(new HashMap<>(a)));
        }
        return result;
    }

    public static void remove(String formId, Object pkId, Object uid) {
        String prefix = key(formId, pkId, "");
        PANELS.forEach((k, panel) -> {
            if (k.startsWith(prefix)) {
                synchronized (panel) {
                    panel.removeIf(a -> String.valueOf(a.get("uid")).equals(String.valueOf(uid)));
                }
            }
        });
    }

    public static void remove(String formId, Object pkId) {
        String prefix = key(formId, pkId, "");
        PANELS.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private static String key(String formId, Object pkId, String panelKey) {
        return formId + "|" + pkId + "|" + panelKey;
    }
}
