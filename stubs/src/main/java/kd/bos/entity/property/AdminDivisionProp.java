// Stand-in of the host platform class kd.bos.entity.property.AdminDivisionProp, written from this project's callers.
package kd.bos.entity.property;

public class AdminDivisionProp extends LongProp {
}
