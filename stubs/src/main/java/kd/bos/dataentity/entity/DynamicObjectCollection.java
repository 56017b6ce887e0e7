// Stand-in of the host platform class kd.bos.dataentity.entity.DynamicObjectCollection, written from this project's callers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or any list of objects of one type); adding a row makes this collection's owner its parent. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType dynamicObjectType;
    private Object parent;
    private final java.util.List<DynamicObject> deleted = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The host marks bulk filling with beginInit/endInit; rows are added the same way here. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    public java.util.List<DynamicObject> getDeleteRows() {
        return deleted;
    }
}
