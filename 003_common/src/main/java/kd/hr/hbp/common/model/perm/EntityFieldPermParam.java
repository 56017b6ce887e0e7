/*
 * Holds one field-level permission setting: the app id, entity number and property key that locate
 * a field, plus its read and write flags. It is a plain serializable bean with no logic.
 * PermDataRangeParam collects these objects in its fieldPermParams list, which hands them on as
 * part of a role's custom data range. Values are set either through the five-argument constructor
 * or through the setters, in any order, and nothing is checked on the way in.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

/**
 * 字段权限
 */
public class EntityFieldPermParam implements Serializable {

    /**
     * Fixed serialization id, so changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -4894711319968064079L;

    private String appId;

    private String entityNumber;

    private String propKey;

    private boolean canRead;

    /**
     * fieldName is set only by its setter: the five-argument constructor leaves it null, and
     * toString does not print it.
     */
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public EntityFieldPermParam() {
    }

    /**
     * Fills every field except fieldName, so objects built here report a null field name until
     * setFieldName is called.
     */
    public EntityFieldPermParam(String appId, String entityNumber, String propKey, boolean canRead, boolean canWrite) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.propKey = propKey;
        this.canRead = canRead;
        this.canWrite = canWrite;
    }

    /**
     * Declared after the constructor, but it has no initializer, so its place in the source does
     * not change the value the constructor assigns.
     */
    private boolean canWrite;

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

    public boolean isCanRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    /**
     * Prints appId, entityNumber, propKey and both flags; fieldName is left out.
     */
    @Override
    public String toString() {
        return "EntityFieldPermParam{" +
            "appId='" + appId + '\'' +
            ", entityNumber='" + entityNumber + '\'' +
            ", propKey='" + propKey + '\'' +
            ", canRead=" + canRead +
            ", canWrite=" + canWrite +
            '}';
    }
}
