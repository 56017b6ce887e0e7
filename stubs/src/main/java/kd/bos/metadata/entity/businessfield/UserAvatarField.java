// Stand-in of the host platform class kd.bos.metadata.entity.businessfield.UserAvatarField, written from this project's callers.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<Object> {
}
