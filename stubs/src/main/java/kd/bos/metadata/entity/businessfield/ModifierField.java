// Stand-in of the host platform class kd.bos.metadata.entity.businessfield.ModifierField, written from this project's callers.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends UserField {
}
