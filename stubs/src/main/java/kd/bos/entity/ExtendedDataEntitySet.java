// Stand-in of the host platform class kd.bos.entity.ExtendedDataEntitySet, written from this project's callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows of an operation, each wrapped with its index. */
public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> rows = new ArrayList<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        rows.clear();
        for (int i = 0; i < dataEntities.length; i++) {
            rows.add(new ExtendedDataEntity(dataEntities[i], i));
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        // entityKey is ignored: every row added by Parse comes back, head rows only. The platform
        // returns the rows of the entity the key names, which for an entry means one per entry
        // row.
        return rows.toArray(new ExtendedDataEntity[0]);
    }
}
