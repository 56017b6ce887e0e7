// Stand-in of the host platform class kd.bos.entity.property.BigIntProp, written from this project's callers.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
