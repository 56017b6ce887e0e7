// Stand-in of the host platform class kd.bos.dataentity.entity.DataEntityState, written from this project's callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Whether an object came from the database, and which of its properties changed since. */
public class DataEntityState implements Serializable {
    private final DynamicObject owner;
    private boolean fromDatabase;
    private final Set<String> changed = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void markChanged(String propertyName) {
        changed.add(propertyName);
    }

    public boolean isChanged(String propertyName) {
        return changed.contains(propertyName);
    }

    public void setDirty(boolean dirty) {
        changed.clear();
        if (dirty) {
            for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
                changed.add(p.getName());
            }
        }
    }

    public boolean getDataEntityDirty() {
        return !changed.isEmpty();
    }

    public void setBizChanged(int propertyIndex, boolean bizChanged) {
        String name = owner.getDataEntityType().getProperties().get(propertyIndex).getName();
        if (bizChanged) {
            changed.add(name);
        } else {
            changed.remove(name);
        }
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return GetDirtyProperties();
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
            if (changed.contains(p.getName())) {
                list.add(p);
            }
        }
        return list;
    }

    /** Called after a load or a save: the object now matches the database. */
    public void acceptChanges(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }
}
