// Stand-in of the host platform class kd.bos.orm.util.ReflectionUtils, written from this project's callers.
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {
    public static void makeAccessible(AccessibleObject member) {
        member.setAccessible(true);
    }
}
