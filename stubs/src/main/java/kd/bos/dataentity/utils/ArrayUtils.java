// Stand-in of the host platform class kd.bos.dataentity.utils.ArrayUtils, written from this project's callers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }
    public static boolean isNotEmpty(Object[] a) { return !isEmpty(a); }

    @SafeVarargs
    public static <T> T[] addAll(T[] a, T... b) {
        return org.apache.commons.lang3.ArrayUtils.addAll(a, b);
    }
}
