// Stand-in of the host platform class kd.bos.entity.EntryType, written from this project's callers.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** The row type of an entry: pk "id", "seq", its fields, a table with a column for the parent's id. */
public class EntryType extends EntityType implements IEntryType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    public ISimpleProperty getSeqProperty() {
        return (ISimpleProperty) getProperties().get("seq");
    }
}
