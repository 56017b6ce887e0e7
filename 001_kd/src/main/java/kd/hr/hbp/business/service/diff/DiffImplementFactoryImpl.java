/*
 * Resolves an interface number to a new instance of the implementation configured for the current
 * isv, else falls back to a default. Both getInstance overloads share getOptionalInstance. It
 * takes the first enabled entry whose "number" matches, ignoring case, and loads its "serviceimpl"
 * class by name. The class is built through its no-arg constructor on every call, and load
 * failures are wrapped in RuntimeException.
 */
package kd.hr.hbp.business.service.diff;

import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hr.hbp.business.service.diff.cache.DiffCache;

/**
 * 接口实现类的工厂实现
 *
 */
public class DiffImplementFactoryImpl extends DiffImplementFactory {
    /**
     * 根据接口编码、isv获取第一个启用的接口实现类的实例
     * 
     * @param number 接口编码
     * @return 实例对象的Optional
     */
    private <T> Optional<T> getOptionalInstance(final String number) {
        // The isv id chooses which enabled implementation list DiffCache returns.
        final String isv = ISVServiceHelper.getISVInfo().getId();
        // If no entry matches, or the match has no "serviceimpl" value, the Optional is empty and
        // the caller's default is used.
        return DiffCache.listEnabledDiffImplement(isv).stream()
                .filter(it -> number.equalsIgnoreCase((String) it.get("number")))
                .findFirst()
                .map(it -> (String)it.get("serviceimpl"))
                .map(className -> {
                    try {
                        // Unchecked cast: a class of the wrong type fails only where the caller
                        // assigns the result.
                        return (T)Class.forName(className).newInstance();
                    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                        throw new RuntimeException(
                                ResManager.loadKDString("实例差异化接口实现失败. 错误信息:",
                                        "HandlerServiceFactory_1", "hrmp-hbp-business"),
                                e);
                    }
                });
    }

    /**
     * 根据接口、isv 获取接口实现类的实例对象，若该接口没有实现，则返回defaultInstance
     * 
     * @param number 接口编码
     * @param defaultInstance 若没有找到扩展实现，则返回此对象，传null则返回null
     * @return 实例对象
     */
    @Override
    public <T> T getInstance(final String number, final T defaultInstance) {
        Optional<T> optionalInstance = getOptionalInstance(number);
        return optionalInstance.orElse(defaultInstance);
    }

    /**
     * 获取接口, isv对应的实现类的实例对象
     * 若该接口没有实现，则返回supplier提供的默认实现
     * 
     * @param number 接口编码
     * @param supplier 若没有找到扩展实现，则返回该supplier提供的默认实现
     * @return 实例对象
     */
    @Override
    public <T> T getInstance(final String number, final Supplier<T> supplier) {
        Optional<T> optionalInstance = getOptionalInstance(number);
        // Unlike the other overload, the supplier runs only when no implementation is found.
        return optionalInstance.orElseGet(supplier);
    }

}
