// Stand-in of the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** A reference to one object of another type; its id is kept in the ref-id property (name_id). */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    protected IDataEntityType complexType;
    protected ISimpleProperty refIdProp;
    protected String refIdPropName;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, IDataEntityType complexType) {
        super(name, DynamicObjectType.class, null);
        this.complexType = complexType;
    }

    public IDataEntityType getComplexType() { return complexType; }
    public void setComplexType(IDataEntityType complexType) { this.complexType = complexType; }
    public DynamicObjectType getDynamicComplexPropertyType() { return (DynamicObjectType) getComplexType(); }
    public ISimpleProperty getRefIdProp() { return refIdProp; }
    public void setRefIdProp(ISimpleProperty refIdProp) { this.refIdProp = refIdProp; }
    public String getRefIdPropName() { return refIdPropName != null ? refIdPropName : refIdProp != null ? refIdProp.getName() : null; }
    public void setRefIdPropName(String refIdPropName) { this.refIdPropName = refIdPropName; }
}
