// Stand-in of the host platform class kd.bos.permission.api.PermissionService, written from this project's callers.
package kd.bos.permission.api;

public interface PermissionService {
    /** The field rules of the user on the form; null when none is set. */
    FieldControlRules getFieldControlRules(long userId, String appId, String formId);
}
