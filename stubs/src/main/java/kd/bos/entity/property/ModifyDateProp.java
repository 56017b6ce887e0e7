// Stand-in of the host platform class kd.bos.entity.property.ModifyDateProp, written from this project's callers.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
