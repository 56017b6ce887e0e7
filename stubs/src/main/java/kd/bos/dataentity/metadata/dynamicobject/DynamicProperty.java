// Stand-in of the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A property of a dynamic entity type. The value lives in the DynamicObject, under the property's name. */
public class DynamicProperty implements IDataEntityProperty, Serializable, Cloneable {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected int ordinal = -1;
    protected Class<?> propertyType = Object.class;
    protected Object defaultValue;
    protected boolean dbIgnore;
    protected String tableGroup;
    protected boolean encrypt;
    protected boolean enableNull;
    protected boolean readOnly;
    protected int dbType;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public LocaleString getDisplayName() { return displayName == null ? new LocaleString(name) : displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    public int getOrdinal() { return ordinal; }
    public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
    public Class<?> getPropertyType() { return propertyType; }
    public void setPropertyType(Class<?> propertyType) { this.propertyType = propertyType; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public boolean hasDefaultValue() { return defaultValue != null; }
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }
    public String getTableGroup() { return tableGroup; }
    public void setTableGroup(String tableGroup) { this.tableGroup = tableGroup; }
    public boolean isEncrypt() { return encrypt; }
    public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }
    public boolean isEnableNull() { return enableNull; }
    public void setEnableNull(boolean enableNull) { this.enableNull = enableNull; }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public int getDbType() { return dbType; }
    public void setDbType(int dbType) { this.dbType = dbType; }

    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (obj.hasRaw(name)) {
            return obj.getRaw(name);
        }
        return initialValue(obj);
    }

    /** The value of a property that was never set; collections are created and kept. */
    protected Object initialValue(DynamicObject obj) {
        return defaultValue;
    }

    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object newValue = convert(value);
        Object old = obj.hasRaw(name) ? obj.getRaw(name) : null;
        obj.putRaw(name, newValue);
        if (!java.util.Objects.equals(old, newValue)) {
            obj.getDataEntityState().markChanged(name);
        }
    }

    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).putRaw(name, convert(value));
    }

    /** Converts a value given by a caller to the type of this property. */
    protected Object convert(Object value) {
        return convertTo(propertyType, value);
    }

    public static Object convertTo(Class<?> type, Object v) {
        if (v == null || type == null || type == Object.class || type.isInstance(v)) {
            if (v instanceof Character && type == String.class) {
                return v.toString();
            }
            return v;
        }
        if (type == String.class) {
            return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        }
        if (type == Long.class || type == long.class) {
            return toBigDecimal(v) == null ? null : toBigDecimal(v).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return toBigDecimal(v) == null ? null : toBigDecimal(v).intValue();
        }
        if (type == BigDecimal.class) {
            return toBigDecimal(v);
        }
        if (type == Double.class || type == double.class) {
            return toBigDecimal(v) == null ? null : toBigDecimal(v).doubleValue();
        }
        if (type == Boolean.class || type == boolean.class) {
            return toBoolean(v);
        }
        if (Date.class.isAssignableFrom(type)) {
            return toDate(v);
        }
        return v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern).parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public DynamicProperty clone() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
