/*
 * Runs configured hook methods before or after a standard method. before and after add a BEFORE or
 * AFTER suffix to the caller key and look the result up in the enabled-hook map from DiffCache.
 * When a hook exists, they load its class, create a fresh instance, find its single public method
 * of that name, call it reflectively and log the elapsed milliseconds. Loaded classes and resolved
 * methods stay in two static maps shared by all threads, and each map has its own lock.
 */
package kd.hr.hbp.business.service.diff;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.cache.DiffCache;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * @Description:	开放组件AOP执行类
 */
public class DiffProxy {
    private static final Log logger = LogFactory.getLog(DiffProxy.class);
    private static final Object CLASS_LOCK = new Object();
    private static final Object METHOD_LOCK = new Object();
    /**
     * Both caches are access-ordered LinkedHashMaps, so even get reorders entries; that is why
     * every read and write goes through CLASS_LOCK or METHOD_LOCK instead of relying on volatile
     * alone.
     */
    private static volatile Map<String, Class> classMap = new LinkedHashMap<>(16, 0.75f, true);
    private static volatile Map<String, Method> methodMap = new LinkedHashMap<>(16, 0.75f, true);

    public static final String CACHE_TYPE = "DIFF_PROXY_TYPE";
    public static final String CACHE_KEY = "DIFF_PROXY_KEY";
    private static final String LOCATION_BEFORE = "BEFORE";
    private static final String LOCATION_AFTER = "AFTER";


    /**
     *
     * @param key => classname#methodname
     * @param origin => 原类对象
     * @param parameters	=> 原类方法的参数
     */
    public static void before(String key, Object origin, Object[] parameters){
        // If no BEFORE hook is configured, nothing runs and nothing is logged.
        Pair<String, String> pair = getTarget(key, LOCATION_BEFORE);
        if(null == pair) return;
        String className = pair.getKey();
        String methodName = pair.getValue();
        long beginTime = System.currentTimeMillis();
        // The hook's return value is discarded, and an exception from doInvoke skips the timing
        // log.
        doInvoke(className, methodName, origin, parameters);
        long endTime = System.currentTimeMillis();
        String callMsg = "complete call customer Class (before AOP): className:{},methodName:{},total cost:{}";
        logger.info(callMsg, className, methodName,String.valueOf(endTime - beginTime));

    }

    /**
     *
     * @param key => classname#methodname
     * @param origin => 原类对象
     * @param returnValue	=> 原类方法的返回值
     * @param parameters	=> 原类方法的参数
     * @return
     */
    public static Object after(String key, Object origin, Object returnValue, Object[] parameters){
        Pair<String, String> pair = getTarget(key, LOCATION_AFTER);
        // If no AFTER hook is configured this returns null, not returnValue, so callers must keep
        // the original result themselves.
        if(null == pair) return null;
        String className = pair.getKey();
        String methodName = pair.getValue();
        long beginTime = System.currentTimeMillis();
        // The hook's result becomes the result of after.
        Object obj = doInvoke(className, methodName, origin, returnValue, parameters);
        long endTime = System.currentTimeMillis();
        String callMsg = "complete call customer Class (after AOP): className:{},methodName:{},total cost:{}";
        logger.info(callMsg, className, methodName,String.valueOf(endTime - beginTime));
        return obj;
    }

    /**
     * 根据key值及位置获取二次开发类名和方法名
     * @param key
     * @param location
     * @return
     */
    private static  Pair<String, String> getTarget(String key,String location){
        Map<String, Map<String,String>> allMap = DiffCache.listEnabledDiffApiAop();
        if(null == allMap) return null;
        // For example, key com.x.Svc#save with AFTER looks up com.x.Svc#save#AFTER.
        String newKey = key + "#" + location;
        Map<String, String> newValue = allMap.get(newKey);
        if(null != newValue) {
            // Only the first entry of the inner map is used; its key is the hook class name and
            // its value the hook method name.
            Map.Entry<String, String> entry = newValue.entrySet().iterator().next();
            return Pair.of(entry.getKey(),entry.getValue());
        }
        return null;
    }


    /**
     * Calls hookMethod(origin, parameters) on a new instance made with the no-argument
     * constructor, so the hook method must take exactly those two arguments. Reflective failures,
     * including exceptions thrown by the hook itself, are rethrown as KDException with the
     * original as cause.
     */
    private static Object doInvoke(String className, String methodName, Object origin, Object[] parameters){
        try {
            Class<?> clazz = getClass(className);
            Object object = clazz.newInstance();
            Optional<Method> method = getMethod(clazz,methodName,parameters);
            if(!method.isPresent()){
                String message = ResManager.loadKDString("执行差异化方法失败，类%1$s的方法%2$s不存在.","DiffProxy_0", "hrmp-hbp-business", className, methodName);
                throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.DiffProxy.doInvoke.before",message));
            }
            return method.get().invoke(object,origin,parameters);
        } catch (InstantiationException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            String message = ResManager.loadKDString("执行差异化方法失败.","DiffProxy_1", "hrmp-hbp-business");
            throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.DiffProxy.doInvoke.before",message), e);
        }
    }

    /**
     * Same as the BEFORE variant but passes origin, returnValue and parameters, so the hook method
     * must take three arguments.
     */
    private static Object doInvoke(String className, String methodName, Object origin, Object returnValue, Object[] parameters){
        try {
            Class<?> clazz = getClass(className);
            Object object = clazz.newInstance();
            Optional<Method> method = getMethod(clazz,methodName,parameters);
            if(!method.isPresent()){
                String message = ResManager.loadKDString("执行差异化方法失败，类%1$s的方法%2$s不存在.","DiffProxy_0", "hrmp-hbp-business", className, methodName);
                throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.DiffProxy.doInvoke.after",message));
            }
            return method.get().invoke(object,origin,returnValue,parameters);
        } catch (InstantiationException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            String message = ResManager.loadKDString("执行差异化方法失败.","DiffProxy_1", "hrmp-hbp-business");
            throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.DiffProxy.doInvoke.after",message), e);
        }
    }

    /**
     * Resolves a name through TypesContainer once and then serves it from classMap; a failed
     * lookup caches nothing.
     */
    private static Class<?> getClass(String className) throws ClassNotFoundException {
        synchronized (CLASS_LOCK) {
            Class<?> clazz = classMap.get(className);
            if (null == clazz) {
                clazz = TypesContainer.getOrRegister(className);
                classMap.put(className, clazz);
            }
            return clazz;
        }
    }

    /**
     * Matches by name only among the class's public methods, inherited ones included, which is why
     * overloads are rejected.
     */
    private static Optional<Method> getMethod(Class<?> clazz,String methodName,Object[] parameters) throws KDException{
        String key = clazz.getName() + "#" + methodName;
        int methodNameCount = 0;
        synchronized (METHOD_LOCK) {
            // A name with no match is never cached, so it is rescanned on every call.
            Optional<Method> method = Optional.ofNullable(methodMap.get(key));
            if(!method.isPresent()) {
                Method[] methods = clazz.getMethods();
                for(Method method1 : methods){
                    if (method1.getName().equals(methodName)) {
                        method = Optional.of(method1);
                        methodMap.put(key,method.get());
                        methodNameCount = methodNameCount + 1;
                    }
                }
                // With two or more same-named methods, the entry put during the loop is removed
                // before throwing, so no overloaded name stays cached.
                if(methodNameCount >= 2) {
                    methodMap.remove(key);
                    String message = ResManager.loadKDString("执行差异化方法失败，类%1$s的方法%2$s不能重命，不支持重载，请为方法重新命名.","DiffProxy_2", "hrmp-hbp-business", clazz.getName(), methodName);
                    throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.DiffProxy.getMethod",message));
                }
            }
            return method;
        }
    }

}
