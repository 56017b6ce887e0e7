// Stand-in of the host platform class kd.bos.entity.SubEntryType, written from this project's callers.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
