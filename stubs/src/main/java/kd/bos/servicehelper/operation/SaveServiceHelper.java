// Stand-in of the host platform class kd.bos.servicehelper.operation.SaveServiceHelper, written from this project's callers.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmStore;

/** Writes objects (with entries) to the in-memory database; new objects get their ids here. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return OrmStore.get().save(objects);
    }

    public static Object[] save(List<DynamicObject> objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] objects) {
        OrmStore.get().save(objects);
    }

    public static void update(DynamicObject object) {
        OrmStore.get().save(new DynamicObject[] {object});
    }
}
