package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * Description: an entity taking part in a label or report query, as saved by the designer (JSON):
 * the main entity (type "main") or an entity joined to it through entityRelation.
 */
public class JoinEntityCommonBo implements Serializable {

    private static final long serialVersionUID = -6953720489193104786L;

    /**
     * Compared as text; only "main" marks the main entity, the one without an entityRelation.
     */
    protected String type;                // "main" for the main entity
    protected String entityNumber;        // entity number
    protected String entityAlias;         // alias of the entity in the query
    protected String longNumber;          // alias path from the main entity
    /**
     * Primitive, so a missing or null value can never be stored here.
     */
    protected boolean virtualEntity;      // true for a virtual entity (no table of its own)
    /**
     * How this entity is joined; null for the main entity.
     */
    protected EntityRelationCommonBo entityRelation;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * Never null; false unless set.
     */
    public Boolean getVirtualEntity() {
        // Autoboxed from the primitive field, so callers can unbox it without a null check.
        return virtualEntity;
    }

    /**
     * Both null and FALSE store false, so a JSON value that is null or left out reads back as
     * false.
     */
    public void setVirtualEntity(Boolean virtualEntity) {
        this.virtualEntity = Boolean.TRUE.equals(virtualEntity);
    }

    public EntityRelationCommonBo getEntityRelation() {
        return entityRelation;
    }

    public void setEntityRelation(EntityRelationCommonBo entityRelation) {
        this.entityRelation = entityRelation;
    }

    @Override
    public String toString() {
        return "JoinEntityCommonBo{type='" + type + "', entityNumber='" + entityNumber + "', entityAlias='"
            + entityAlias + "', longNumber='" + longNumber + "', virtualEntity=" + virtualEntity
            + ", entityRelation=" + entityRelation + '}';
    }
}
