/*
 * Resolves the certificate calculator class for a product group and guards the calculators' entry
 * points with a call-stack whitelist. getInstance checks the whitelist and looks the group up in a
 * shared concurrent map of group id to class name. On a miss it reloads the map from
 * HRCertCalClassLoader under a lock and looks again. Only class names containing the biz package
 * string are ever cached, and each successful call creates a new calculator through newInstance.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.bussiness.cert.HRCertCalClassLoader;

public final class HRCertCalculatorFactory {

    private static final Log logger = LogFactory.getLog(HRCertCalculatorFactory.class);
    // 产品分组与计算逻辑实现类映射
    private static final Map<String, String> groupCalClassMap = new ConcurrentHashMap<>(16);
    /*允许调用的类名白名单*/
    private static final Set<String> allowedClassNameSet = Sets.newHashSet(new String[] {"kd.hr.hbp.bussiness.cert.HRCertManager", "kd.hr.hbp.bussiness.cert.HRCertCacheManager", "kd.hr.hbp.bussiness.cert.HRCertCommonHelper", "kd.hr.hbp.bussiness.cert.HRCertDBUtils" });

    /**
     *  根据分组获取对应实现类
     *
     * @param groupId 分组id
     * @return 返回证书实现类
     */
    public static IHRCertCalculator getInstance(String groupId) {
        isAllowedClassName();
        String calClassName = groupCalClassMap.get(groupId);
        try {
            // 1、校验缓存中是否存在实现类，存在就直接返回
            if (calClassName != null) {
                // A cached name skips the loader entirely.
                return (IHRCertCalculator)TypesContainer.getOrRegister(calClassName).newInstance();
            }
            // 2、若不存在，读取配置
            synchronized (groupCalClassMap) {
                loadGroupUsedCalClass();
                calClassName = groupCalClassMap.get(groupId);
                if (calClassName == null) {
                    String errorMessage = String.format(
                            ResManager.loadKDString("获取计算处理类出现异常，分组ID为 %s", "HRCertCalculatorFactory_0",
                                    "hrmp-hbp-certmanager", new Object[0]), groupId);
                    // This exception is caught by the handler below and rethrown wrapped with an
                    // error code.
                    throw new KDBizException(errorMessage);
                }
                return (IHRCertCalculator)TypesContainer.getOrRegister(calClassName).newInstance();
            }
        } catch (Exception exception) {
            String errorMessage =
                String.format(ResManager.loadKDString("获取计算处理类出现异常，分组ID为 %s", "HRCertCalculatorFactory_0",
                    "hrmp-hbp-certmanager", new Object[0]), groupId);
            logger.error(exception);
            ErrorCode errorCode =
                new ErrorCode("kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory.getInstance", errorMessage);
            // Any failure, including an unknown group, an unresolvable class or a failed
            // instantiation, surfaces as a KDBizException carrying the group id.
            throw new KDBizException(exception, errorCode, new Object[0]);
        }
    }

    /*
     * 校验调用栈前10层中是否存在白名单内的调用类
     */
    static void isAllowedClassName() {
        // Only the innermost ten frames are searched, and these include this method's own frames,
        // so a whitelisted class further out in the call chain does not pass the check.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        boolean isAllowedClass = Arrays.stream(stackTraceElements).limit(10)
            .anyMatch(stackTraceElement -> allowedClassNameSet.contains(stackTraceElement.getClassName()));
        if (!isAllowedClass) {
            throw new KDBizException(ResManager.loadKDString("当前调用类不在白名单范围内，不合法", "HRCertManager_5",
                "hrmp-hbp-certmanager", new Object[0]));
        }
    }

    /*
     *  加载产品分组对应的证书计算实现类
     */
    static void loadGroupUsedCalClass() {
        Map<String, String> groupCalClassSrcMap = HRCertCalClassLoader.getGroupUsedCalClass();
        groupCalClassSrcMap.forEach((groupId, calClassName) -> {
            // 证书计算类只允许内置
            if (calClassName != null && calClassName.contains("kd.hr.hbp.bussiness.cert.biz")) {
                groupCalClassMap.put(groupId, calClassName);
            } else {
                logger.error(String.format(ResManager
                    .loadKDString("获取计算处理类出现异常，分组ID:%1$s,类名:%2$s", "HRCertCalculatorFactory_1", "hrmp-hbp-certmanager", new Object[0]),
                    groupId, calClassName));
            }
        });
    }

}
