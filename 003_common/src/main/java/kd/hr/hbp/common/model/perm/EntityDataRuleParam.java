/*
 * Serializable input for permission-rule lookups on an entity, carrying the app id, entity number,
 * permission item id and data rule id; it has constructors, accessors and a toString.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

/**
 * 权限规则接口入参
 */
public class EntityDataRuleParam implements Serializable {
    private static final long serialVersionUID = 8448627593233480725L;
    private String appId;
    private String entityNumber;
    private String permItemId;
    private Long dataRuleId;

    public EntityDataRuleParam() {
    }

    /**
     * Stores the four arguments unchanged. The three Strings share a type, so callers must pass
     * them in declaration order, with appId first.
     */
    public EntityDataRuleParam(String appId, String entityNumber, String permItemId, Long dataRuleId) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
        this.dataRuleId = dataRuleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    /**
     * A Long wrapper, so it stays null when not supplied.
     */
    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    @Override
    public String toString() {
        // Only dataRuleId is printed without quotes.
        return "EntityDataRuleParam{" +
                "appId='" + appId + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", permItemId='" + permItemId + '\'' +
                ", dataRuleId=" + dataRuleId +
                '}';
    }
}
