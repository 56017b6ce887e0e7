// Stand-in of the host platform class kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection, written from this project's callers.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of a multi-basedata property: each row holds the picked object under fbasedataid. */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
