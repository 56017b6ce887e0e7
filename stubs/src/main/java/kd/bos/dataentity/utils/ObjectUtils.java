// Stand-in of the host platform class kd.bos.dataentity.utils.ObjectUtils, written from this project's callers.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }

    public static boolean isNotEmpty(Object o) { return !isEmpty(o); }
    public static boolean nullSafeEquals(Object a, Object b) { return Objects.deepEquals(a, b); }
}
