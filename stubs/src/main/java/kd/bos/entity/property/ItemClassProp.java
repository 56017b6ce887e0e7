// Stand-in of the host platform class kd.bos.entity.property.ItemClassProp, written from this project's callers.
package kd.bos.entity.property;

/** A basedata reference whose target entity is named by another field of the row (typePropName). */
public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() { return typePropName; }
    public void setTypePropName(String typePropName) { this.typePropName = typePropName; }
}
