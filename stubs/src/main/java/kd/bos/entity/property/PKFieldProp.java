// Stand-in of the host platform class kd.bos.entity.property.PKFieldProp, written from this project's callers.
package kd.bos.entity.property;

/** The primary key "id" of an entity or entry row. */
public class PKFieldProp extends LongProp {
    public PKFieldProp() {
        setPrimaryKey(true);
    }
}
