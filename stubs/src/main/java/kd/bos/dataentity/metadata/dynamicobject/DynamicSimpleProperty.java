// Stand-in of the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue, boolean primaryKey) {
        super(name, propertyType, defaultValue);
        this.primaryKey = primaryKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
