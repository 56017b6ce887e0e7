// Stand-in of the host platform class kd.bos.orm.impl.ORMUtil, written from this project's callers.
package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ORMUtil {
    /** Rows as plain objects, one property per field of the row meta. */
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta rowMeta, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            type.addProperty(new DynamicSimpleProperty(rowMeta.getFieldName(i),
                    rowMeta.getFieldDataType(i).getJavaType(), null));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                obj.putRaw(rowMeta.getFieldName(i), row.get(i));
            }
            c.add(obj);
        }
        return c;
    }
}
