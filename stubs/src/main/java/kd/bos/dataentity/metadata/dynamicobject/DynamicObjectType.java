// Stand-in of the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity type made at run time: a name, a table (alias) and an ordered list of properties. */
public class DynamicObjectType implements IDataEntityType, Serializable {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected String dbRouteKey;
    protected String extendName;
    protected ISimpleProperty primaryKey;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public LocaleString getDisplayName() { return displayName == null ? new LocaleString(name) : displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    public String getDBRouteKey() { return dbRouteKey; }
    public void setDBRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }
    public String getExtendName() { return extendName == null ? name : extendName; }
    public void setExtendName(String extendName) { this.extendName = extendName; }
    public DataEntityPropertyCollection getProperties() { return properties; }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            DynamicProperty p = (DynamicProperty) property;
            p.setParent(this);
            if (p.getOrdinal() < 0) {
                p.setOrdinal(properties.size());
            }
        }
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
        properties.add(property);
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        return registerSimpleProperty(new DynamicSimpleProperty(name, propertyType, defaultValue));
    }

    /** The fields of this type by name (entity types add their entries' fields). */
    public java.util.Map<String, IDataEntityProperty> getAllFields() {
        java.util.Map<String, IDataEntityProperty> map = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
