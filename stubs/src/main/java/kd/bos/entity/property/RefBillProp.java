// Stand-in of the host platform class kd.bos.entity.property.RefBillProp, written from this project's callers.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {
}
