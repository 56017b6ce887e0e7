// Stand-in of the host platform class kd.bos.entity.property.SubEntryProp, written from this project's callers.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
