// Stand-in of the host platform class kd.bos.entity.EntityType, written from this project's callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

/** An entity or entry type read from a definition file; table is the alias. */
public class EntityType extends DynamicObjectType {
    protected Map<String, Object> definition = new LinkedHashMap<>();

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The definition map this type was built from (keys as in the definition file). */
    public Map<String, Object> getDefinition() {
        return definition;
    }

    public void setDefinition(Map<String, Object> definition) {
        this.definition = definition;
    }

    /** The fields (not entries) of this type only. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof FieldProp || p instanceof kd.bos.entity.property.IFieldHandle) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    /** The fields of this type and of all its entries and sub-entries. */
    @Override
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                map.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    /** This type under its name, then its entries and sub-entries under theirs. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collect(this, map);
        return map;
    }

    private static void collect(EntityType type, Map<String, EntityType> map) {
        map.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp
                    && ((ICollectionProperty) p).getItemType() instanceof EntityType) {
                collect((EntityType) ((ICollectionProperty) p).getItemType(), map);
            }
        }
    }

    /** A property of this type or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public String getBizAppNumber() {
        Object app = definition.get("app");
        return app == null ? null : app.toString();
    }

    public String getMainOrg() {
        Object org = definition.get("mainOrg");
        return org == null ? null : org.toString();
    }

    public kd.bos.entity.property.MainOrgProp getMainOrgProperty() {
        String org = getMainOrg();
        IDataEntityProperty p = org == null ? null : findProperty(org);
        return p instanceof kd.bos.entity.property.MainOrgProp ? (kd.bos.entity.property.MainOrgProp) p : null;
    }

    public String getEntityName() {
        return getName();
    }
}
