// Stand-in of the host platform class kd.bos.metadata.entity.EntityItem, written from this project's callers.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of an entity definition: the root entity, an entry or a field. T: the runtime type it makes. */
public abstract class EntityItem<T> {

    private String id;
    private String key;
    private String parentId;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
