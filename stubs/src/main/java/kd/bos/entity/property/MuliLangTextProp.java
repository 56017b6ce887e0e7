// Stand-in of the host platform class kd.bos.entity.property.MuliLangTextProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

/** A text field in several languages; the value is an OrmLocaleValue, a String sets the current language. */
public class MuliLangTextProp extends TextProp implements ILocaleProperty {
    private final DynamicLocaleProperty locale = new DynamicLocaleProperty();

    public MuliLangTextProp() {
        propertyType = ILocaleString.class;
        defaultValue = null;
    }

    private DynamicLocaleProperty locale() {
        locale.setName(name);
        return locale;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return locale().getValue(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        locale().setValue(dataEntity, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).putRaw(name, locale().convertValue(value));
    }
}
