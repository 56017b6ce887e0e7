// Stand-in of the host platform class kd.bos.servicehelper.user.UserServiceHelper, written from this project's callers.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** No user has an avatar picture stored. */
public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        return new HashMap<>();
    }
}
