// Stand-in of the host platform class kd.bos.entity.property.MulBasedataProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

/**
 * Several basedata references. The value is a MulBasedataDynamicObjectCollection whose rows have
 * pkid, fbasedataid (the referenced object) and fbasedataid_id; rows are stored in a side table.
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {
    private String baseEntityId;
    private String displayProp = "name";
    private boolean mustInput;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public Object getDefValue() { return null; }

    public IComplexProperty getRefBaseProp() {
        return (IComplexProperty) itemType.getProperties().get("fbasedataid");
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection((DynamicObjectType) itemType, owner);
    }

    public Object getBasePropDisplayValue(Object dataEntity) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : (DynamicObjectCollection) getValue(dataEntity)) {
            DynamicObject ref = row.getDynamicObject("fbasedataid");
            if (ref != null) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(ref.getString(displayProp));
            }
        }
        return sb.toString();
    }

    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new AbstractColumnDesc(getName(), this);
    }
}
