// Stand-in of the host platform class kd.bos.entity.property.PictureProp, written from this project's callers.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        propertyType = String.class;
        defaultValue = "";
    }
}
