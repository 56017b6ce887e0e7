// Stand-in of the host platform class kd.bos.entity.property.CreateDateProp, written from this project's callers.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
