// Stand-in of the host platform class kd.bos.entity.property.DateProp, written from this project's callers.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
