// Stand-in of the host platform class kd.bos.entity.property.TimeProp, written from this project's callers.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp() {
        propertyType = Integer.class;
        defaultValue = 0;
    }
}
