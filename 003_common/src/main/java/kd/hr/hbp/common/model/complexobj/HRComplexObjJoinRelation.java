/*
 * Describes one join between an entity and a related entity. It holds both entity numbers and
 * aliases, a join type string, a list of condition rows, the related entity's long number and an
 * optional subquery join. Conditions are collected by repeated addCondition calls, which need a
 * non-null list. The no-arg and five-string constructors create an empty list for that. The
 * constructor that takes a list stores the caller's list as given and fixes the join type to
 * "LeftJoin" instead of taking it as an argument. relEntityLongNumber and subQueryJoinObj are set
 * only through their setters.
 */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 复杂对象链接关系
 */
public class HRComplexObjJoinRelation implements Serializable {

    /**
     * Deserialization checks this value against the stream, so it stays fixed while the serialized
     * form should remain readable.
     */
    private static final long serialVersionUID = -5681327537241802275L;

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 实体别名
     */
    private String entityAlias;

    /**
     * 关联实体标识
     */
    private String relEntityNumber;

    /**
     * 关联实体的别名
     */
    private String relEntityAlias;

    /**
     * 连接类型
     */
    private String joinType;

    /**
     * 条件信息
     */
    private List<HRComplexObjConditionRow> condition;

    /**
     * 关联实体的 number.longnumber
     */
    private String relEntityLongNumber;

    /**
     * 子查询关联对象
     */
    private SubQueryJoinObj subQueryJoinObj;

    /**
     * The 10 is only an initial capacity; the list starts empty.
     */
    public HRComplexObjJoinRelation() {
        this.condition = new ArrayList<>(10);
    }

    /**
     * The join type string is stored without any check against known values.
     */
    public HRComplexObjJoinRelation(String entityNumber, String entityAlias,
                                    String relEntityNumber, String relEntityAlias,
                                    String joinType) {
        this.condition = new ArrayList<>(10);
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.relEntityNumber = relEntityNumber;
        this.relEntityAlias = relEntityAlias;
        this.joinType = joinType;
    }

    /**
     * The join type is fixed to "LeftJoin" here. The list is stored as given, so if null is
     * passed, addCondition later throws NullPointerException.
     */
    public HRComplexObjJoinRelation(String entityNumber, String entityAlias,
                                    String relEntityNumber, String relEntityAlias,
                                    List<HRComplexObjConditionRow> condition) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.relEntityNumber = relEntityNumber;
        this.relEntityAlias = relEntityAlias;
        this.joinType = "LeftJoin";
        this.condition = condition;
    }

    /**
     * Appends in call order with no duplicate or null check, so the same row added twice appears
     * twice.
     */
    public void addCondition(HRComplexObjConditionRow complexObjConditionRow) {
        this.condition.add(complexObjConditionRow);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getRelEntityAlias() {
        return relEntityAlias;
    }

    public void setRelEntityAlias(String relEntityAlias) {
        this.relEntityAlias = relEntityAlias;
    }

    /**
     * Returns the live list, so changes made by the caller alter this relation's conditions.
     */
    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    /**
     * Passing null here makes any later addCondition call throw NullPointerException.
     */
    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition;
    }

    public String getRelEntityLongNumber() {
        return relEntityLongNumber;
    }

    public void setRelEntityLongNumber(String relEntityLongNumber) {
        this.relEntityLongNumber = relEntityLongNumber;
    }

    public SubQueryJoinObj getSubQueryJoinObj() {
        return subQueryJoinObj;
    }

    public void setSubQueryJoinObj(SubQueryJoinObj subQueryJoinObj) {
        this.subQueryJoinObj = subQueryJoinObj;
    }

    @Override
    public String toString() {
        // relEntityLongNumber and subQueryJoinObj are left out of this text.
        return "HRComplexObjJoinRelation{" +
                "entityNumber='" + entityNumber + '\'' +
                ", entityAlias='" + entityAlias + '\'' +
                ", relEntityNumber='" + relEntityNumber + '\'' +
                ", relEntityAlias='" + relEntityAlias + '\'' +
                ", joinType='" + joinType + '\'' +
                ", condition=" + condition +
                '}';
    }
}
