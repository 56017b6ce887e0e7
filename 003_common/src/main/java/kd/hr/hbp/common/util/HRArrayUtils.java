package kd.hr.hbp.common.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class HRArrayUtils {

    private HRArrayUtils() {
    }

    /**
     * True for null or a zero-length array.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A shallow copy when obj is an array (object or primitive); null for null and for anything
     * that is not an array, so callers can try other ways of cloning next.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj) {
        if (obj == null || !obj.getClass().isArray()) {
            return null;
        }
        int length = Array.getLength(obj);
        // Uses the component type, so an int[] copies as an int[]. An Object[] target would make
        // arraycopy fail for primitive arrays.
        Object copy = Array.newInstance(obj.getClass().getComponentType(), length);
        // Shallow: the elements of an object array are shared, not copied.
        System.arraycopy(obj, 0, copy, 0, length);
        return (T) copy;
    }
}
