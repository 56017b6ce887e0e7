// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.AdminDivisionField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class AdminDivisionField extends Field<Object> {
}
