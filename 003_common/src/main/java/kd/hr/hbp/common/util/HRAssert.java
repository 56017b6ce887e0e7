/*
 * Each static check returns normally when its condition holds and otherwise throws KDBizException
 * with the caller's message. Calls can therefore serve as guard lines at the top of a method.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Argument checks. A failed check throws KDBizException carrying the given message.
 */
public class HRAssert {

    private HRAssert() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new KDBizException(message);
        }
    }

    /**
     * Fails for null, empty and whitespace-only text.
     */
    public static void notBlank(String text, String message) {
        // The null test runs before trim, and trimming makes "   " fail just like "".
        if (text == null || text.trim().isEmpty()) {
            throw new KDBizException(message);
        }
    }

    public static void notEmpty(Map<?, ?> map, String message) {
        if (map == null || map.isEmpty()) {
            throw new KDBizException(message);
        }
    }

    /**
     * Map is not a Collection, so maps go through the overload above; both overloads treat null
     * the same as empty.
     */
    public static void notEmpty(Collection<?> collection, String message) {
        if (collection == null || collection.isEmpty()) {
            throw new KDBizException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new KDBizException(message);
        }
    }
}
