package kd.hr.hbp.common.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class HRCollUtil {

    private HRCollUtil() {
    }

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        // Null-safe, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }
}
