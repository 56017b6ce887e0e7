// Stand-in of the host platform class kd.bos.dataentity.utils.OrmUtils, written from this project's callers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;

public class OrmUtils {
    /** A deep copy of an object with its entries; with clearPrimaryKeyValue the copy and its rows have no ids. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (onlyDbProperty && p.isDbIgnore() && !(p instanceof IComplexProperty)) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                DynamicObjectCollection target = (DynamicObjectCollection) p.getValue(copy);
                for (DynamicObject row : (DynamicObjectCollection) p.getValue(source)) {
                    target.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (source.hasRaw(p.getName())) {
                Object v = source.getRaw(p.getName());
                copy.putRaw(p.getName(), v instanceof OrmLocaleValue ? new OrmLocaleValue((OrmLocaleValue) v) : v);
            }
        }
        if (clearPrimaryKeyValue && copy.getDataEntityType().getPrimaryKey() != null) {
            copy.putRaw(copy.getDataEntityType().getPrimaryKey().getName(), null);
        }
        return copy;
    }
}
