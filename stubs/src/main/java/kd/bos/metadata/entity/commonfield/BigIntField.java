// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.BigIntField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<Object> {
}
