// Stand-in of the host platform class kd.bos.entity.property.FieldProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.validate.IValidatorHanlder;

/** A plain field of an entity: one column, typed value, optional default and must-input flag. */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle, IValidatorHanlder {
    protected boolean mustInput;
    protected Object defValue;
    protected int maxLength;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }

    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public Object getDefValue() { return defValue; }
    public void setDefValue(Object defValue) { this.defValue = defValue; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public Object getBasePropDisplayValue(Object dataEntity) {
        return getValue(dataEntity);
    }

    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new AbstractColumnDesc(getName(), this);
    }

    public IValueComparator getValueComparator() {
        return FieldProp::isBlank;
    }

    /** Blank for must-input checks: null, empty or blank text, zero number, false. */
    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0d;
        }
        if (value instanceof Boolean) {
            return !(Boolean) value;
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return isBlank(((kd.bos.dataentity.entity.DynamicObject) value).getPkValue());
        }
        return value.toString().trim().isEmpty();
    }
}
