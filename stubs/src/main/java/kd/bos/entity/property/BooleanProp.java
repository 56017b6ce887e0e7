// Stand-in of the host platform class kd.bos.entity.property.BooleanProp, written from this project's callers.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        defaultValue = false;
    }
}
