// Stand-in of the host platform class kd.bos.entity.property.IntegerProp, written from this project's callers.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        defaultValue = 0;
    }
}
