/*
 * Carries the four inputs for a permission check: an entity id, a permission item id, an F7 flag
 * and an app id. It is built either with the no-arg constructor and setters or with the
 * four-argument constructor, and it holds no logic beyond toString.
 */
package kd.hr.hbp.common.model.org;

public class PermissionNeedParamModel {
    /**
     * 权限实体id，权限项下EntityName，或无F7基础资料字段的EntityName
     */
    private String permEntityId;
    /**
     * 权限项标识
     */
    private String permItemId;
    /**
     * 是否使用基础资料控制字段采用基础资料设置的权限逻辑
     */
    private Boolean isF7;
    /**
     * 应用id
     */
    private String appId;

    public PermissionNeedParamModel() {
    }

    /**
     * Stores the arguments exactly as given, with no null or format checks.
     */
    public PermissionNeedParamModel(String permEntityId, String permItemId, Boolean isF7, String appId) {
        this.permEntityId = permEntityId;
        this.permItemId = permItemId;
        this.isF7 = isF7;
        this.appId = appId;
    }

    public String getPermEntityId() {
        return permEntityId;
    }

    public void setPermEntityId(String permEntityId) {
        this.permEntityId = permEntityId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    /**
     * Returns the Boolean wrapper, so the result is null when the flag was never set, and unboxing
     * it directly in a condition would throw NullPointerException.
     */
    public Boolean getF7() {
        return isF7;
    }

    public void setF7(Boolean f7) {
        isF7 = f7;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "PermissionNeedParamModel{" +
                "permEntityId='" + permEntityId + '\'' +
                ", permItemId='" + permItemId + '\'' +
                ", isF7=" + isF7 +
                ", appId='" + appId + '\'' +
                '}';
    }
}
