// Stand-in of the host platform class kd.bos.dataentity.utils.StringUtils, written from this project's callers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(Object s) { return s == null || s.toString().trim().isEmpty(); }
    public static boolean isNotBlank(Object s) { return !isBlank(s); }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }
    public static String trim(String s) { return s == null ? null : s.trim(); }

    public static String[] split(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.split(s, separator);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
