// Stand-in of the host platform class kd.bos.dataentity.entity.DynamicObject, written from this project's callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * An object of a DynamicObjectType. Values are kept by property name and typed by the property.
 * get(name) also reads dotted paths through references ("org.name") when no property has that exact name.
 */
public class DynamicObject extends DataEntityBase implements Serializable {
    private DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private Object parent;

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = dataEntityType.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    public void setPkValue(Object pk) {
        ISimpleProperty key = dataEntityType.getPrimaryKey();
        if (key != null) {
            key.setValue(this, pk);
        }
    }

    // raw storage, used by the property classes
    public boolean hasRaw(String name) {
        return values.containsKey(name);
    }

    public Object getRaw(String name) {
        return values.get(name);
    }

    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return dataEntityType.getProperties().containsKey(name);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        if (p == null) {
            throw new KDException(BosErrorCode.fieldNotExist,
                    "entity " + dataEntityType.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        if (p != null) {
            return p.getValue(this);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && dataEntityType.getProperties().containsKey(name.substring(0, dot))) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        if ("multilanguagetext".equals(name)) {
            return multiLanguageText();
        }
        if (values.containsKey(name)) {
            return values.get(name); // kept under a name that no property has: the alias of a loaded field
        }
        return property(name).getValue(this);
    }

    /** One row per language (localeid and the value of each multi-language field), built from the values. */
    private LocaleDynamicObjectCollection multiLanguageText() {
        DynamicObjectType rowType = new DynamicObjectType("multilanguagetext");
        rowType.addProperty(new DynamicSimpleProperty("localeid", String.class, null));
        List<IDataEntityProperty> texts = new ArrayList<>();
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            if (p instanceof ILocaleProperty) {
                texts.add(p);
                rowType.addProperty(new DynamicSimpleProperty(p.getName(), String.class, null));
            }
        }
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (IDataEntityProperty p : texts) {
            Object v = p.getValue(this);
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    DynamicObject row = rows.computeIfAbsent(String.valueOf(e.getKey()), lang -> {
                        DynamicObject r = new DynamicObject(rowType);
                        r.set("localeid", lang);
                        return r;
                    });
                    row.set(p.getName(), e.getValue());
                }
            }
        }
        LocaleDynamicObjectCollection result = new LocaleDynamicObjectCollection(rowType, this);
        result.addAll(rows.values());
        return result;
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public Object get(int index) {
        return dataEntityType.getProperties().get(index).getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    public void set(int index, Object value) {
        dataEntityType.getProperties().get(index).setValue(this, value);
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(IDataEntityProperty property) {
        return toStr(get(property));
    }

    private static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return toLong(get(property));
    }

    private static long toLong(Object v) {
        BigDecimal d = DynamicProperty.toBigDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty property) {
        return (int) toLong(get(property));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = DynamicProperty.toBigDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        BigDecimal d = DynamicProperty.toBigDecimal(get(property));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(DynamicProperty.toBoolean(get(name)));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return Boolean.TRUE.equals(DynamicProperty.toBoolean(get(property)));
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public Date getDate(IDataEntityProperty property) {
        return DynamicProperty.toDate(get(property));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
