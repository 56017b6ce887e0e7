// Stand-in of the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A collection of child objects (entry rows, multi-basedata rows). */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    protected IDataEntityType itemType;

    public DynamicCollectionProperty() {
        propertyType = DynamicObjectCollection.class;
    }

    public DynamicCollectionProperty(String name, IDataEntityType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public IDataEntityType getItemType() { return itemType; }
    public void setItemType(IDataEntityType itemType) { this.itemType = itemType; }

    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new DynamicObjectCollection((DynamicObjectType) itemType, owner);
    }

    @Override
    protected Object initialValue(DynamicObject obj) {
        DynamicObjectCollection c = newCollection(obj);
        obj.putRaw(name, c);
        return c;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        DynamicObjectCollection c = newCollection(obj);
        if (value instanceof java.util.Collection) {
            for (Object row : (java.util.Collection<?>) value) {
                c.add((DynamicObject) row);
            }
        }
        obj.putRaw(name, c);
        obj.getDataEntityState().markChanged(name);
    }

    @Override
    protected Object convert(Object value) {
        return value;
    }
}
