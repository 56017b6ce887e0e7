// Stand-in of the host platform class kd.bos.entity.formula.RowDataModel, written from this project's callers.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * Reads values for one row of an entity (the main entity or one of its entries): a name that the
 * row lacks is read from the row's parents.
 */
public class RowDataModel {

    private final String entityKey;
    private final MainEntityType mainType;
    private DynamicObject activeRow;

    public RowDataModel(String entityKey, MainEntityType mainType) {
        this.entityKey = entityKey;
        this.mainType = mainType;
    }

    public void setRowContext(DynamicObject row) {
        this.activeRow = row;
    }

    public Object getActiveRow() {
        return activeRow;
    }

    /** The type of the active row; the main entity's when there is none. */
    public IDataEntityType getEntityType() {
        return activeRow == null ? mainType : activeRow.getDataEntityType();
    }

    public Object getValue(String name) {
        Object row = activeRow;
        while (row instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) row;
            if (data.getDataEntityType().getProperties().containsKey(name)) {
                return data.get(name);
            }
            row = data.getParent();
        }
        throw new IllegalArgumentException("No field " + name + " on " + entityKey);
    }
}
