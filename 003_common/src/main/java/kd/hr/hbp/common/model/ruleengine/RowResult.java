/*
 * Carries the four parts of one rule engine result field as untyped Objects, with plain getters,
 * setters and a toString for logging. No field is checked or converted, so callers cast each value
 * to the type they expect.
 */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;

/**
 * One field of a result row returned by the rule engine. The values are taken from the response
 * map as they are.
 */
public class RowResult implements Serializable {

    private static final long serialVersionUID = -8070526170930517142L;

    /**
     * Each field stays null until its setter is called, and toString then prints "null" for it.
     */
    private Object field;

    private Object entityType;

    private Object fieldType;

    private Object value;

    public Object getField() {
        return field;
    }

    public void setField(Object field) {
        this.field = field;
    }

    public Object getEntityType() {
        return entityType;
    }

    public void setEntityType(Object entityType) {
        this.entityType = entityType;
    }

    public Object getFieldType() {
        return fieldType;
    }

    public void setFieldType(Object fieldType) {
        this.fieldType = fieldType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "RowResult{field=" + field + ", entityType=" + entityType + ", fieldType=" + fieldType + ", value="
            + value + '}';
    }
}
