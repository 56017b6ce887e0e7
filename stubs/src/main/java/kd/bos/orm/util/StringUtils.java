// Stand-in of the host platform class kd.bos.orm.util.StringUtils, written from this project's callers.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
