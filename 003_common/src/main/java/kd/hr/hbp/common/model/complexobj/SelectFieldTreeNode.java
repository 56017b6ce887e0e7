/*
 * Mutable node of a field-selection tree. Each node carries display names, a number, entity and
 * field aliases, a value type, a complex type and a flag telling whether it is a field. The tree
 * is formed solely by each node's children list. Nothing is validated or copied, so lists and
 * values are shared with whoever supplied them.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

/**
 * 字段选择树节点
 */
public class SelectFieldTreeNode {
    private String name;
    private String longName;
    private String number;
    private String entityAlias;
    private String fieldAlias;
    private String valueType;
    private String complexType;
    /**
     * Boxed Boolean that can be null. A caller unboxing getField() to boolean gets a
     * NullPointerException when it is null.
     */
    private Boolean isField;
    /**
     * Null for nodes made with the no-arg constructor until setChildren is called, so an absent
     * list and an empty list can both occur.
     */
    private List<SelectFieldTreeNode> children;

    public SelectFieldTreeNode() {
    }

    /**
     * valueType and complexType are not set here and stay null until their setters run. The
     * children list is stored by reference.
     */
    public SelectFieldTreeNode(String name, String longName, String number,
                               String entityAlias, String fieldAlias,
                               Boolean isField, List<SelectFieldTreeNode> children) {
        this.name = name;
        this.longName = longName;
        this.number = number;
        this.entityAlias = entityAlias;
        this.fieldAlias = fieldAlias;
        this.isField = isField;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    /**
     * Named getField/setField rather than after the isField field, and returns the boxed value,
     * null included.
     */
    public Boolean getField() {
        return isField;
    }

    public void setField(Boolean field) {
        isField = field;
    }

    public List<SelectFieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<SelectFieldTreeNode> children) {
        this.children = children;
    }
}
