// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.MulComboField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
