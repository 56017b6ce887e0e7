// Stand-in of the host platform class kd.bos.entity.list.JoinProperty, written from this project's callers.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The property of a query entity that stands for a joined entity; its type is that entity's. */
public class JoinProperty extends DynamicComplexProperty {

    public JoinProperty(String alias, IDataEntityType joinedType) {
        super(alias, joinedType);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }
}
