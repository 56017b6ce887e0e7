// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.LargeTextField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends Field<Object> {
}
