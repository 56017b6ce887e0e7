/*
 * Holds one join between a main entity and a related entity: each side's UUID, number and alias,
 * the join type, the relation type, a localized display name and the list of join conditions. It
 * is a serializable value carrier with plain accessors and no logic of its own. Equality and
 * hashing use the numbers, aliases, join type and relation type only. Two objects that describe
 * the same join but carry different UUIDs, ids, display names or conditions therefore compare
 * equal and collapse into one entry in sets or map keys.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Description: 实体关系公共业务对象：包含实体与关联实体的关联关系定义
 */
public class EntityRelationCommonBo implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 5190845442218616236L;
    protected String entityId;            // 主表UUID
    protected String entityNumber;        // 主表标识
    protected String entityAlias;         // 主表别名
    protected String joinType;            // 关联方式
    protected String joinEntityId;        // 关联表UUID
    protected String joinEntityNumber;    // 关联表标识
    protected String joinEntityAlias;     // 关联表别名
    /**
     * Starts as the shared immutable list from Collections.emptyList(), so callers can iterate it
     * without a null check. Adding to the list that getConditions returns before setConditions has
     * run throws UnsupportedOperationException.
     */
    protected List<JoinConditionBo> conditions = Collections.emptyList();          // 关联条件
    protected String relationType;        //关联关系类型
    protected LocaleString displayName;   //主实体现在的展示名称

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * Identifier of this relation record; it is not part of equals or hashCode.
     */
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getJoinEntityId() {
        return joinEntityId;
    }

    public void setJoinEntityId(String joinEntityId) {
        this.joinEntityId = joinEntityId;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }


    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object; returns null
     * if setConditions was given null.
     */
    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    /**
     * Stores the given reference as is, replacing the empty default; null is accepted.
     */
    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }

    /**
     * Null-safe comparison of entityNumber, entityAlias, joinType, joinEntityNumber,
     * joinEntityAlias and relationType. entityId, joinEntityId, id, displayName and conditions are
     * ignored. The getClass check means a subclass instance never equals a base-class instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntityRelationCommonBo that = (EntityRelationCommonBo) o;
        return Objects.equals(entityNumber, that.entityNumber) && Objects.equals(entityAlias, that.entityAlias)
            && Objects.equals(joinType, that.joinType) && Objects.equals(joinEntityNumber, that.joinEntityNumber)
            && Objects.equals(joinEntityAlias, that.joinEntityAlias)
            && Objects.equals(relationType, that.relationType);
    }

    /**
     * Hashes exactly the six fields that equals compares, so equal objects get equal hashes.
     * Changing any of them after the object is put into a hash-based collection leaves the entry
     * under its old hash, where lookups no longer find it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, entityAlias, joinType, joinEntityNumber, joinEntityAlias, relationType);
    }
}
