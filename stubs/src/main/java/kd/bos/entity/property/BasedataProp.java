// Stand-in of the host platform class kd.bos.entity.property.BasedataProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.orm.impl.OrmStore;

/**
 * A reference to a basedata object. The object sits under the property's name, its id under the
 * ref-id property ("name_id"). Given only an id, the object is loaded when first read.
 */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle, IValidatorHanlder {
    protected String baseEntityId;
    protected String displayProp = "name";
    protected String numberProp = "number";
    protected boolean mustInput;
    protected Object defValue;

    public BasedataProp() {
        propertyType = DynamicObject.class;
    }

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public String getNumberProp() { return numberProp; }
    public void setNumberProp(String numberProp) { this.numberProp = numberProp; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public Object getDefValue() { return defValue; }
    public void setDefValue(Object defValue) { this.defValue = defValue; }
    public int getMaxLength() { return 0; }

    @Override
    public IDataEntityType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    @Override
    public String getRefIdPropName() {
        String n = super.getRefIdPropName();
        return n != null ? n : name + "_id";
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object ref = obj.getRaw(name);
        if (ref != null) {
            return ref;
        }
        Object id = obj.getRaw(getRefIdPropName());
        if (FieldProp.isBlank(id) || baseEntityId == null) {
            return null;
        }
        DynamicObject loaded = OrmStore.get().loadReference(baseEntityId, id);
        obj.putRaw(name, loaded);
        return loaded;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object oldId = obj.getRaw(getRefIdPropName());
        Object id;
        if (value instanceof DynamicObject) {
            id = ((DynamicObject) value).getPkValue();
            obj.putRaw(name, value);
        } else {
            id = value;
            obj.putRaw(name, null);
        }
        id = RefIdProp.toId(id);
        obj.putRaw(getRefIdPropName(), id);
        if (!java.util.Objects.equals(oldId, id)) {
            obj.getDataEntityState().markChanged(name);
        }
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    /** The display value of the referenced object (its name). */
    public Object getDisplayValue(Object refObject) {
        return refObject instanceof DynamicObject ? ((DynamicObject) refObject).get(displayProp) : null;
    }

    public Object getBasePropDisplayValue(Object dataEntity) {
        Object ref = getValue(dataEntity);
        return ref == null ? null : getDisplayValue(ref);
    }

    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new AbstractColumnDesc(getName(), this);
    }

    public IValueComparator getValueComparator() {
        return FieldProp::isBlank;
    }

    /** Makes the ref-id property of this basedata property, named name + "_id". */
    public ISimpleProperty createRefIdProp() {
        RefIdProp p = new RefIdProp(this);
        refIdProp = p;
        return p;
    }

    /** The id of a basedata reference: reading it reads the stored id, setting it drops a stale object. */
    public static class RefIdProp extends LongProp {
        private String basedataName;

        public RefIdProp() {
        }

        RefIdProp(BasedataProp owner) {
            this.name = owner.getRefIdPropName();
            this.basedataName = owner.getName();
            this.dbIgnore = true;
            this.alias = owner.getAlias();
        }

        static Object toId(Object v) {
            if (v == null || v instanceof Long) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            String s = v.toString().trim();
            if (s.matches("-?\\d+")) {
                return Long.parseLong(s);
            }
            return s.isEmpty() ? null : s;
        }

        @Override
        public Object getValue(Object dataEntity) {
            Object v = ((DynamicObject) dataEntity).getRaw(name);
            return v == null ? 0L : v;
        }

        @Override
        public void setValue(Object dataEntity, Object value) {
            DynamicObject obj = (DynamicObject) dataEntity;
            Object id = toId(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            Object old = obj.getRaw(name);
            obj.putRaw(name, id);
            Object ref = basedataName == null ? null : obj.getRaw(basedataName);
            if (ref instanceof DynamicObject && !java.util.Objects.equals(
                    toId(((DynamicObject) ref).getPkValue()), id)) {
                obj.putRaw(basedataName, null);
            }
            if (!java.util.Objects.equals(old, id) && basedataName != null) {
                obj.getDataEntityState().markChanged(basedataName);
            }
        }

        @Override
        public void setValueFast(Object dataEntity, Object value) {
            setValue(dataEntity, value);
        }

        @Override
        public DynamicProperty clone() {
            return super.clone();
        }
    }
}
