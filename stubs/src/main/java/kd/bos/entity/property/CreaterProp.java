// Stand-in of the host platform class kd.bos.entity.property.CreaterProp, written from this project's callers.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
