// Stand-in of the host platform class kd.bos.entity.property.LongProp, written from this project's callers.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }
}
