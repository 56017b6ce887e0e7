// Stand-in of the host platform class kd.bos.entity.property.EntryProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entry: a collection of rows of an EntryType, stored in the entry's own table. */
public class EntryProp extends DynamicCollectionProperty {
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return (DynamicObjectType) itemType;
    }
}
