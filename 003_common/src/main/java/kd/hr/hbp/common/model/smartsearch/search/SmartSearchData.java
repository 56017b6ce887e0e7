/*
 * Holds one field value of a smart search hit, together with its alias with and without the
 * entity, the entity's number and alias, and three flags, isArray, isLabel and isEntry. It is a
 * plain mutable bean with no logic.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;

public class SmartSearchData implements Serializable {

    /**
     * The flags default to false. Their setters drop the is prefix (setArray, setLabel, setEntry),
     * so bean introspection sees properties named array, label and entry.
     */
    private boolean isArray;
    private boolean isLabel;
    private boolean isEntry;

    private static final long serialVersionUID = 1792072812556116138L;

    /**
     * 带实体的字段别名，比如 aaa届笔记本
     */
    private String fieldAlias;

    /**
     * 不带实体的字段别名，比如 笔记本
     */
    private String fieldWithOutEntityAlias;

    /**
     * 实体标识名称
     */
    private String entityNumber;

    /**
     * 实体别名
     */
    private String entityAlias;

    /**
     * Typed only as Object and never checked against isArray, so readers must test the runtime
     * type before casting.
     */
    private Object value;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isArray() {
        return isArray;
    }

    public void setArray(boolean array) {
        isArray = array;
    }

    public String getFieldWithOutEntityAlias() {
        return fieldWithOutEntityAlias;
    }

    public void setFieldWithOutEntityAlias(String fieldWithOutEntityAlias) {
        this.fieldWithOutEntityAlias = fieldWithOutEntityAlias;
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

    public boolean isLabel() {
        return isLabel;
    }

    public void setLabel(boolean label) {
        isLabel = label;
    }

    public boolean isEntry() {
        return isEntry;
    }

    public void setEntry(boolean entry) {
        isEntry = entry;
    }

}
