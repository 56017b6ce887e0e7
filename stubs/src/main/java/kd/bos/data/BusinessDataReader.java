// Stand-in of the host platform class kd.bos.data.BusinessDataReader, written from this project's callers.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** Fills each base-data field of the rows with the object its stored id points at. */
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BasedataProp) {
                for (DynamicObject row : rows) {
                    p.getValue(row);
                }
            }
        }
    }
}
