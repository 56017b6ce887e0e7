// Stand-in of the host platform class kd.bos.servicehelper.AttachmentServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;

/**
 * Attachment panels: per (form, pk, panel) a list of attachment maps ("uid", "name", "url", "size" ...), kept as rows
 * of bos_attachment (the table the project also queries); the files themselves sit in the attachment file service.
 */
public final class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";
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
        for (Map<String, Object> att : attachments) {
            String uid = att.get("uid") == null ? generateUid() : String.valueOf(att.get("uid"));
            remove(formId, pkId, uid);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("FNUMBER", uid);
            row.set("FBillType", formId);
            row.set("FInterID", String.valueOf(pkId));
            row.set("fattachmentpanel", panelKey);
            row.set("FAttachmentName", att.get("name"));
            row.set("FFileId", att.get("url"));
            row.set("FATTACHMENTSIZE", att.get("size") == null ? "0" : String.valueOf(att.get("size")));
            row.set("FEXTNAME", att.get("type"));
            row.set("fdescription", att.get("description"));
            row.set("FCREATEMEN_id", RequestContext.get().getCurrUserId());
            row.set("fcreatetime", new java.util.Date());
            row.set("FModifyTime", new java.util.Date());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : rows(formId, pkId, new QFilter("fattachmentpanel", "=", panelKey))) {
            Map<String, Object> att = new HashMap<>();
            att.put("uid", row.getString("FNUMBER"));
            att.put("name", row.getString("FAttachmentName"));
            att.put("url", row.getString("FFileId"));
            att.put("size", Long.parseLong(row.getString("FATTACHMENTSIZE")));
            att.put("type", row.getString("FEXTNAME"));
            att.put("description", row.getString("fdescription"));
            att.put("status", "success");
            result.add(att);
        }
        return result;
    }

    public static void remove(String formId, Object pkId, Object uid) {
        delete(rows(formId, pkId, new QFilter("FNUMBER", "=", String.valueOf(uid))));
    }

    public static void remove(String formId, Object pkId) {
        delete(rows(formId, pkId, null));
    }

    /** The attachment rows of one record, kept in bos_attachment as the project's own queries read them. */
    private static DynamicObject[] rows(String formId, Object pkId, QFilter more) {
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {new QFilter("FBillType", "=", formId),
                new QFilter("FInterID", "=", String.valueOf(pkId)), more}, "FNUMBER");
    }

    private static void delete(DynamicObject[] rows) {
        if (rows.length > 0) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "in",
                    java.util.Arrays.stream(rows).map(DynamicObject::getPkValue).toArray())});
        }
    }

}
