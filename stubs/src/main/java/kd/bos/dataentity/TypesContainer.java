// Stand-in of the host platform class kd.bos.dataentity.TypesContainer, written from this project's callers.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Classes by name, loaded once; instances made with the no-argument constructor. */
public class TypesContainer {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        return TYPES.computeIfAbsent(className, n -> {
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                return Class.forName(n, true, cl == null ? TypesContainer.class.getClassLoader() : cl);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("class not found: " + n, e);
            }
        });
    }

    public static Object createInstance(String className) {
        return createInstance(getOrRegister(className));
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
    }
}
