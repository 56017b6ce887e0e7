// Stand-in of the host platform class kd.bos.dataentity.serialization.DcJsonSerializer, written from this project's callers.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * An object as plain JSON: simple values under the property name (dates as epoch milliseconds,
 * multi-language texts as a language map), references as {"id": ...}, collections as lists of rows.
 */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return SerializationUtils.toJsonString(serializeToMap(dataEntity, option));
    }

    public Map<String, Object> serializeToMap(Object dataEntity, Object option) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (binder.isOnlyDbProperty() && p.isDbIgnore() && !(p instanceof IComplexProperty)) {
                continue;
            }
            Object v = p.getValue(obj);
            if (!binder.isSerializeDefaultValue() && p instanceof ISimpleProperty
                    && java.util.Objects.equals(v, ((ISimpleProperty) p).getDefaultValue())) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(serializeToMap(row, option));
                }
                map.put(p.getName(), rows);
            } else if (v instanceof DynamicObject) {
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("id", ((DynamicObject) v).getPkValue());
                map.put(p.getName(), ref);
            } else if (v instanceof ILocaleString) {
                map.put(p.getName(), new LinkedHashMap<>((ILocaleString) v));
            } else if (v instanceof Date) {
                map.put(p.getName(), ((Date) v).getTime());
            } else {
                map.put(p.getName(), v);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromString(String json, Object target) {
        return deserializeFromMap(SerializationUtils.fromJsonString(json, Map.class), (DynamicObject) target);
    }

    @SuppressWarnings("unchecked")
    private Object deserializeFromMap(Map<String, Object> map, DynamicObject target) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            IDataEntityProperty p = target.getDataEntityType().getProperties().get(e.getKey());
            if (p == null) {
                continue;
            }
            Object v = e.getValue();
            if (p instanceof ICollectionProperty && v instanceof List) {
                DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(target);
                rows.clear();
                for (Object row : (List<Object>) v) {
                    deserializeFromMap((Map<String, Object>) row, rows.addNew());
                }
            } else if (p instanceof IComplexProperty && v instanceof Map) {
                p.setValue(target, ((Map<String, Object>) v).get("id"));
            } else {
                p.setValue(target, v);
            }
        }
        return target;
    }
}
