/*
 * Abstract lookup of extension implementations by interface number, with a lazily created
 * process-wide default backed by DiffImplementFactoryImpl.
 */
package kd.hr.hbp.business.service.diff;

import java.util.function.Supplier;

/**
 * 接口实现工厂方法
 *
 */
public abstract class DiffImplementFactory {

    /**
     * volatile so the double-checked creation in getDefaultFactory publishes a fully built
     * instance to other threads.
     */
    private static volatile DiffImplementFactory defaultDiffImplementFactory = null;

    /**
     * 获取扩展实现类的实例对象
     *
     * @param number 接口编码
     * @param defaultInstance 若没有找到扩展实现，则返回此对象，传null则返回null
     * @return 实例对象
     */
    public abstract <T> T getInstance(String number, T defaultInstance);

    /**
     * 获取扩展实现类的实例对象
     *
     * @param number 接口编码
     * @param supplier 若没有找到扩展实现，则返回该supplier提供的默认实现
     * @return 实例对象
     */
    public abstract <T> T getInstance(String number, Supplier<T> supplier);

    public static DiffImplementFactory getDefaultFactory() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from creating two factories.
        if (defaultDiffImplementFactory == null) {
            synchronized (DiffImplementFactory.class) {
                if (defaultDiffImplementFactory == null) {
                    defaultDiffImplementFactory = new DiffImplementFactoryImpl();
                }
            }
        }
        return defaultDiffImplementFactory;
    }

}
