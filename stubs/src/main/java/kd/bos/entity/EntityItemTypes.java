// Stand-in of the host platform class kd.bos.entity.EntityItemTypes, written from this project's callers.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityItemTypes {
    public static Object clone(IDataEntityProperty property) {
        return property == null ? null : ((DynamicProperty) property).clone();
    }
}
