// Stand-in of the host platform class kd.bos.entity.property.ModifierProp, written from this project's callers.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
}
