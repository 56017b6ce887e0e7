// Stand-in of the host platform class kd.bos.entity.property.TextProp, written from this project's callers.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
        defaultValue = "";
    }
}
