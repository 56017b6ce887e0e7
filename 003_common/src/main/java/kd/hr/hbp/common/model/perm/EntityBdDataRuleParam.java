/*
 * Serializable input for looking up the link between base-data data rules and an entity. It
 * carries the app id, the entity number, a property key with its entity number, and a data rule
 * id. It is built by constructor or setters and printed by toString.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

/**
 * 基础资料数据权限规则关系接口入参
 */
public class EntityBdDataRuleParam implements Serializable {
    private static final long serialVersionUID = -3338541735421601569L;
    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntityNumber;
    private Long dataRuleId;

    public EntityBdDataRuleParam() {
    }

    /**
     * Each argument maps to one field, and the four Strings sit side by side, so the compiler will
     * not catch an argument swap among them.
     */
    public EntityBdDataRuleParam(String appId, String entityNumber, String propKey, String propEntityNumber, Long dataRuleId) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.propKey = propKey;
        this.propEntityNumber = propEntityNumber;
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

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getPropEntityNumber() {
        return propEntityNumber;
    }

    public void setPropEntityNumber(String propEntityNumber) {
        this.propEntityNumber = propEntityNumber;
    }

    @Override
    public String toString() {
        // String fields are quoted, so an empty value appears as '' and an unset one as 'null'.
        return "EntityBdDataRuleParam{" +
                "appId='" + appId + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", propKey='" + propKey + '\'' +
                ", propEntityNumber='" + propEntityNumber + '\'' +
                ", dataRuleId=" + dataRuleId +
                '}';
    }
}
