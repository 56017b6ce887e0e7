package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers. All checks are null-safe: a null string counts as empty and two nulls are equal.
 */
public class HRStringUtils {

    private static final String SLOT = "{}";

    private HRStringUtils() {
    }

    public static boolean isEmpty(String str) {
        // Only null and "" count as empty; a string of blanks does not.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return StringUtils.equalsIgnoreCase(str1, str2);
    }

    /**
     * Splits on any of the separator characters and drops empty parts, so "1!!2!" gives [1, 2].
     * A null string gives null.
     */
    public static String[] split(String str, String separatorChars) {
        return StringUtils.split(str, separatorChars);
    }

    public static String substringBeforeLast(String str, String separator) {
        return StringUtils.substringBeforeLast(str, separator);
    }

    public static String replace(String text, String searchString, String replacement) {
        return StringUtils.replace(text, searchString, replacement);
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        return StringUtils.startsWithIgnoreCase(str, prefix);
    }

    /**
     * -1 when either argument is null or the search text is absent.
     */
    public static int indexOfIgnoreCase(String str, String searchStr) {
        return StringUtils.indexOfIgnoreCase(str, searchStr);
    }

    public static int lastIndexOfIgnoreCase(String str, String searchStr) {
        return StringUtils.lastIndexOfIgnoreCase(str, searchStr);
    }

    /**
     * Fills the "{}" slots of the template with the parameters in order, for example
     * format("{}: {}", "A", null) gives "A: null". Slots without a parameter stay as "{}", extra
     * parameters are ignored, and a null template gives null.
     */
    public static String format(String template, Object... params) {
        // With no parameters, whether the array is empty or null, the template comes back as it
        // is, "{}" slots included.
        if (template == null || params == null || params.length == 0) {
            return template;
        }
        // This is only a capacity guess: the template length plus 16 characters per parameter. For
        // example, a 20-character template with 2 parameters starts at 52.
        StringBuilder builder = new StringBuilder(template.length() + 16 * params.length);
        int from = 0;
        for (Object param : params) {
            // The search runs over the template only, from just past the last filled slot, so a
            // "{}" inside a parameter value is never filled.
            int slot = template.indexOf(SLOT, from);
            if (slot < 0) {
                break;
            }
            builder.append(template, from, slot).append(param);
            from = slot + SLOT.length();
        }
        // The rest of the template goes after the last filled slot, so unfilled "{}" slots stay as
        // written.
        builder.append(template, from, template.length());
        return builder.toString();
    }
}
