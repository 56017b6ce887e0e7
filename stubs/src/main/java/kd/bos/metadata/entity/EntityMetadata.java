// Stand-in of the host platform class kd.bos.metadata.entity.EntityMetadata, written from this project's callers.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

/** An entity definition: its items, the first of which is the root entity. */
public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public MainEntity getRootEntity() {
        return items.isEmpty() || !(items.get(0) instanceof MainEntity) ? null : (MainEntity) items.get(0);
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && key.equals(item.getKey())) {
                return (Field<?>) item;
            }
        }
        return null;
    }
}
