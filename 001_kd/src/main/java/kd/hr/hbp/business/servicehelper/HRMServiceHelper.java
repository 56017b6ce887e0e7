package kd.hr.hbp.business.servicehelper;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * HRM服务调用接口
 *
 */
public class HRMServiceHelper {

    /**
     * 调用HR服务
     *
     * @param appId       应用标识
     * @param serviceName 服务名字
     * @param methodName  方法名字
     * @param paras       方法参数
     * @return T
     */
    public static <T> T invokeHRService(String appId, String serviceName, String methodName,
                                        Object... paras) {
        return invokeBizService("hr", appId, serviceName, methodName, paras);
    }

    /**
     * 调用ODC服务
     *
     * @param appId       应用标识
     * @param serviceName 服务名字
     * @param methodName  方法名字
     * @param paras       方法参数
     * @return T
     */
    public static <T> T invokeODCService(String appId, String serviceName, String methodName,
                                         Object... paras) {
        return invokeBizService("odc", appId, serviceName, methodName, paras);
    }

    /**
     * 调用HRMP服务
     *
     * @param appId       应用标识
     * @param serviceName 服务名字
     * @param methodName  方法名字
     * @param paras       方法参数
     * @return T
     */
    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName,
                                          Object... paras) {
        return invokeBizService("hrmp", appId, serviceName, methodName, paras);
    }

    /**
     * The cast is unchecked. A result of the wrong type fails only where the caller assigns it.
     */
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }

    /**
     * 以ISV标识、云标识和应用标识组成的前缀调用服务
     */
    public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        // Without an ISV id the qualified prefix cannot be built, so the call fails with a
        // localized message naming the service and method.
        if (isvInfo == null) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%1$s.%2$s获取ISV供应商标识为空", "HRMServiceHelper_0",
                    "hrmp-hbp-business", new Object[0]), serviceName, methodName));
        }
        // The prefix has the form "isvId.cloudId.appId". appId is also passed separately.
        String factoryQualifiedPrefix = String.join(".", isvInfo.getId(), cloudId, appId);
        return (T) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, serviceName, methodName, paras);
    }
}
