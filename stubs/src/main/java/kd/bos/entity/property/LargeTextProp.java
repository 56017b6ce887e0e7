// Stand-in of the host platform class kd.bos.entity.property.LargeTextProp, written from this project's callers.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
