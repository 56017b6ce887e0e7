// Stand-in of the host platform class kd.bos.entity.LinkEntryType, written from this project's callers.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
