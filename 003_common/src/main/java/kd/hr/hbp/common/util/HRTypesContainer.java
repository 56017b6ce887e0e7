/*
 * Resolves classes by name and creates instances of them through a replaceable creator, caching
 * resolved classes by name and, for singletons, one instance per class. getOrRegister feeds both
 * createInstance(String) and getOrRegisterSingletonInstance, and all creation goes through the
 * static typeCreator, whose default calls the no-argument constructor. Both caches are static
 * ConcurrentHashMaps shared by every caller in the process.
 */
package kd.hr.hbp.common.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;

/**
 * <p>
 *  反射创建类型或多例的的实现
 * </p>
 *
 */
public class HRTypesContainer {
    public interface TypeCreator {
        <T> T createInstance(Class<T> cls) throws KDBizException, IllegalAccessException, InstantiationException;
    }

    /**
     * Keyed by the name as passed, untrimmed, so " a.B" and "a.B" are two entries that resolve to
     * the same class.
     */
    private static Map<String, Class<?>> typesDict = new ConcurrentHashMap<>();

    /**
     * Holds one instance per class; removeRegister does not touch it, so a singleton survives the
     * removal of its name.
     */
    private static Map<Class<?>, Object> instancesDict = new ConcurrentHashMap<>();

    /**
     * 获取或注册单例实例
     *  **谨慎使用，注意registered组件，必须是线程安全的**
     *  **一般是加载到一起就会反射注册了**
     * @param name
     * @return
     */
    public static Object getOrRegisterSingletonInstance(String name) {
        // The instance cache is keyed by the resolved class, so different names of one class share
        // a singleton; if creation throws, nothing is stored and the next call tries again.
        Class<?> type = HRTypesContainer.getOrRegister(name);
        if (type == null) {
            return null;
        } else {
            //computeIfAbsent在任何情况下都会尝试把一个value存放到缓存中。
            return instancesDict.computeIfAbsent(type, key -> {
                //注册过了，直接获取实例
                return createInstance(key);
            });
        }
    }

    /**
     *  获取或注册类型
     * @param name
     * @return
     */
    public static Class<?> getOrRegister(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("type");
        } else {
            //computeIfAbsent在任何情况下都会尝试把一个value存放到缓存中。
            //key不存在的时候才会执行value function
            return typesDict.computeIfAbsent(name, key -> {
                try {
                    // A class that cannot be found throws KDBizException out of computeIfAbsent,
                    // so no entry is cached and a later call repeats the lookup.
                    return Class.forName(key.trim());
                } catch (ClassNotFoundException e) {
                    throw new KDBizException(String.format(Locale.ROOT, "%s: %s not find.", Instance.getAppName(), key));
                }
            });
        }
    }

    /**
     * 取消注册
     * @param name
     */
    public static void removeRegister(String name) {
        //净化不提供
        typesDict.remove(name);
    }


    /**
     * 创建一个实例
     *
     * @param <T>    the type parameter
     * @param className class name
     * @return the t
     */
    public static <T> T createInstance(String className) {
        Class<?> type = HRTypesContainer.getOrRegister(className);
        if (type == null) {
            throw new KDBizException(String.format(Locale.ROOT, "%1$s failed to  Create Instance.", className));
        } else {
            return createInstance(type);
        }
    }

    /**
     * 创建一个实例
     *
     * @param <T>    the type parameter
     * @param typeCls typeCls
     * @return the type
     */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<?> typeCls) {
        if (typeCls == null) {
            throw new KDBizException(" failed to  Create Instance,Class is Null.");
        }
        try {
            // Any failure of the creator, including a missing no-argument constructor, is rethrown
            // as KDBizException carrying the class name and the original message.
            return (T) typeCreator.createInstance(typeCls);
        } catch (Exception e) {
            throw new KDBizException(String.format(Locale.ROOT, "%1$s failed to  Create Instance:"
                    + e.getMessage(), typeCls.getName()));
        }
    }

    /**
     * 设置创建器(不要随便设置,一般不要设置)
     *
     * @param typeCreator the type creator
     */
    public static void setTypeCreator(TypeCreator typeCreator) {
        // Replacing the creator affects every later creation, but singletons already cached keep
        // the instances the old creator made.
        HRTypesContainer.typeCreator = typeCreator;
    }

    private static HRTypesContainer.TypeCreator typeCreator = new HRTypesContainer.TypeCreator() {
        @Override
        public <T> T createInstance(Class<T> type) throws IllegalAccessException, InstantiationException {
            // Class.newInstance needs an accessible no-argument constructor.
            return type.newInstance();
        }
    };
}
