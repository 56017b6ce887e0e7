// Stand-in of the host platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection, written from this project's callers.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** The properties of an entity type in order, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        IDataEntityProperty old = byName.put(property.getName(), property);
        if (old != null) {
            super.remove(old);
        }
        return super.add(property);
    }

    @Override
    public boolean remove(Object property) {
        if (property instanceof IDataEntityProperty) {
            byName.remove(((IDataEntityProperty) property).getName());
        }
        return super.remove(property);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    void rename(String oldName, IDataEntityProperty property) {
        if (oldName != null && byName.get(oldName) == property) {
            byName.remove(oldName);
        }
        byName.put(property.getName(), property);
    }

    public static void renamed(DataEntityPropertyCollection c, String oldName, IDataEntityProperty p) {
        c.rename(oldName, p);
    }

    public List<ISimpleProperty> getSimpleProperties() {
        List<ISimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ISimpleProperty) {
                list.add((ISimpleProperty) p);
            }
        }
        return list;
    }

    public List<IComplexProperty> getComplexProperties() {
        List<IComplexProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof IComplexProperty) {
                list.add((IComplexProperty) p);
            }
        }
        return list;
    }

    public List<ICollectionProperty> getCollectionProperties() {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = getCollectionProperties();
        if (onlyDbProperty) {
            list.removeIf(IDataEntityProperty::isDbIgnore);
        }
        return list;
    }
}
