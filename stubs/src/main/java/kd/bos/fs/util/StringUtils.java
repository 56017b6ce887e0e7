// Stand-in of the host platform class kd.bos.fs.util.StringUtils, written from this project's callers.
package kd.bos.fs.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
