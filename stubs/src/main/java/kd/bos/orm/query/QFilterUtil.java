// Stand-in of the host platform class kd.bos.orm.query.QFilterUtil, written from this project's callers.
package kd.bos.orm.query;

public class QFilterUtil {
    public static boolean isNumber(Class<?> cls) {
        return Number.class.isAssignableFrom(cls) || (cls.isPrimitive() && cls != boolean.class && cls != char.class);
    }
}
