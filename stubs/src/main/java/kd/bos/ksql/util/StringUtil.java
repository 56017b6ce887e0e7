// Stand-in of the host platform class kd.bos.ksql.util.StringUtil, written from this project's callers.
package kd.bos.ksql.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
