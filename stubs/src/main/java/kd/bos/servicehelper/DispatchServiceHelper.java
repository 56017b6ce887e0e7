// Stand-in of the host platform class kd.bos.servicehelper.DispatchServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Calls to services of other applications go through a registry: a test or the example registers a handler for
 * (cloud or app, service, method), the way that application would answer. A call without a handler throws, naming
 * the service. Lookup order: the app id first, then the cloud id (invokeBizService), the qualified prefix
 * (invokeService) or "bos" (invokeBOSService).
 */
public final class DispatchServiceHelper {
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    @FunctionalInterface
    public interface Handler {
        Object invoke(Object... args);
    }

    public static void register(String cloudOrApp, String serviceName, String methodName, Handler handler) {
        HANDLERS.put(key(cloudOrApp, serviceName, methodName), handler);
    }

    public static void unregister(String cloudOrApp, String serviceName, String methodName) {
        HANDLERS.remove(key(cloudOrApp, serviceName, methodName));
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        return call(cloudId, appId, serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return call("bos", appId, serviceName, methodName, params);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName,
        String methodName, Object... params) {
        return call(factoryQualifiedPrefix, appId, serviceName, methodName, params);
    }

    private static Object call(String outer, String appId, String serviceName, String methodName, Object[] params) {
        Handler h = HANDLERS.get(key(appId, serviceName, methodName));
        if (h == null) {
            h = HANDLERS.get(key(outer, serviceName, methodName));
        }
        if (h == null) {
            throw new KDBizException("remote service not available: " + outer + "/" + appId + " " + serviceName + "."
                + methodName);
        }
        return h.invoke(params == null ? new Object[0] : params);
    }

    private static String key(String cloudOrApp, String serviceName, String methodName) {
        return cloudOrApp + "|" + serviceName + "|" + methodName;
    }
}
