// Stand-in of the host platform class kd.bos.form.flex.FlexValueFormatUtils, written from this project's callers.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

public final class FlexValueFormatUtils {

    private FlexValueFormatUtils() {
    }

    /**
     * The filled dimensions of a flex value: one map per non-empty property of the referenced flex
     * row (the id aside), with "key" (the property name), "value" and "alias" (its display text:
     * the name of a referenced row, else the value as text).
     */
    public static List<Map<String, Object>> getListDisplayValue(DynamicObject dataEntity, FlexProp flexProp,
            String basePropertyKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObject flexValue = dataEntity.getDynamicObject(flexProp.getName());
        if (flexValue == null) {
            return result;
        }
        for (IDataEntityProperty prop : flexValue.getDynamicObjectType().getProperties()) {
            Object value = flexValue.get(prop);
            if (value == null || "id".equals(prop.getName()) || prop.getName().equals(basePropertyKey)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("key", prop.getName());
            item.put("value", value);
            item.put("alias", value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : String.valueOf(value));
            result.add(item);
        }
        return result;
    }
}
