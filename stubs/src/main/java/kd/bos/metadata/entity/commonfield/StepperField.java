// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.StepperField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class StepperField extends Field<Object> {
}
