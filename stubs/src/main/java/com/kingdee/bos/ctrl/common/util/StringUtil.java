// Stand-in of the host platform class com.kingdee.bos.ctrl.common.util.StringUtil, written from this project's callers.
package com.kingdee.bos.ctrl.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** Null or of no characters. */
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
