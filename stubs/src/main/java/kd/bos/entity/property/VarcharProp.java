// Stand-in of the host platform class kd.bos.entity.property.VarcharProp, written from this project's callers.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
