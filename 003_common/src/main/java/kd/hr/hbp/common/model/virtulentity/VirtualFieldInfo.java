package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * A field of a virtual entity, as selected for a report query.
 */
public class VirtualFieldInfo implements Serializable {

    private static final long serialVersionUID = -3185043364180547720L;

    /**
     * Number (alias) of the field in the virtual entity.
     */
    private String number;

    /**
     * Path of the entity property the field stands for ("entity.field"); only set for common
     * fields.
     */
    private String fieldPath;

    /**
     * True when the field maps onto a real entity property given by fieldPath.
     */
    private boolean commonField;

    /**
     * Null until set, so callers that switch on it must allow for null.
     */
    private DataTypeEnum fieldValueType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Null unless commonField is true, so check isCommonField before splitting the path at its
     * dot.
     */
    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    /**
     * False by default, so a new field counts as not mapped to an entity property.
     */
    public boolean isCommonField() {
        return commonField;
    }

    public void setCommonField(boolean commonField) {
        this.commonField = commonField;
    }

    public DataTypeEnum getFieldValueType() {
        return fieldValueType;
    }

    public void setFieldValueType(DataTypeEnum fieldValueType) {
        this.fieldValueType = fieldValueType;
    }

    @Override
    public String toString() {
        return "VirtualFieldInfo{number='" + number + "', fieldPath='" + fieldPath + "', commonField=" + commonField
            + ", fieldValueType=" + fieldValueType + '}';
    }
}
