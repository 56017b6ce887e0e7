// Stand-in of the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ILocaleProperty;

/** A text in several languages; the value is an OrmLocaleValue, a plain String sets the current language. */
public class DynamicLocaleProperty extends DynamicSimpleProperty implements ILocaleProperty {
    public DynamicLocaleProperty() {
        propertyType = ILocaleString.class;
    }

    public DynamicLocaleProperty(String name) {
        super(name, ILocaleString.class, null);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        OrmLocaleValue lv = (OrmLocaleValue) getValue(obj);
        OrmLocaleValue copy = new OrmLocaleValue(lv);
        if (value instanceof Map) {
            copy.clear();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else {
            copy.setLocaleValue(value == null ? null : value.toString());
        }
        if (!copy.equals(lv)) {
            obj.getDataEntityState().markChanged(name);
        }
        lv.clear();
        lv.putAll(copy);
    }

    @Override
    protected Object initialValue(DynamicObject obj) {
        OrmLocaleValue v = new OrmLocaleValue();
        obj.putRaw(name, v);
        return v;
    }

    public Object convertValue(Object value) {
        return convert(value);
    }

    @Override
    protected Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else {
            v.setLocaleValue(value.toString());
        }
        return v;
    }
}
