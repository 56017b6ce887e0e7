// Stand-in of the host platform class kd.bos.metadata.entity.businessfield.UserField, written from this project's callers.
package kd.bos.metadata.entity.businessfield;

public class UserField extends BasedataField {
}
