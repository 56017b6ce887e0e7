// Stand-in of the host platform class kd.bos.servicehelper.operation.DeleteServiceHelper, written from this project's callers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

/** Deletes objects (with their entries) from the in-memory database and tells how many went. */
public class DeleteServiceHelper {
    public static int delete(IDataEntityType type, Object[] pks) {
        return OrmStore.get().delete((MainEntityType) type, Arrays.asList(pks));
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = OrmStore.type(entity);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : OrmStore.get().find(type, filters, null, 0, -1)) {
            pks.add(obj.getPkValue());
        }
        return OrmStore.get().delete(type, pks);
    }
}
