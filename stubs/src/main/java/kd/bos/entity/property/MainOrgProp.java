// Stand-in of the host platform class kd.bos.entity.property.MainOrgProp, written from this project's callers.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
}
