// Stand-in of the host platform class kd.bos.util.FileNameUtils, written from this project's callers.
package kd.bos.util;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** "/tenant/account/app/form/pk/name" */
    public static String getAttachmentFileName(String tenantId, String accountId, Object appId, Object formId, Object pkId,
        String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + pkId + "/" + fileName;
    }

    /** "/tenant/account/pk/name" */
    public static String getAttachmentFileName(String tenantId, String accountId, Object pkId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + pkId + "/" + fileName;
    }
}
