/*
 * Lets an instrumented method hand its work to a configured replacement method. The caller's class
 * and method are read from the stack trace, and enabled handler records from DiffCache are
 * filtered by form, class, method and signature. Each record names a target class and method.
 * existOverrideMethod reports whether exactly one override record matches. executePluginMethod
 * runs the matching record's target by reflection. Resolved target methods are kept in a static
 * map that is only touched under LOCK.
 */
package kd.hr.hbp.business.service.diff;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hr.hbp.business.service.diff.cache.DiffCache;

import org.apache.commons.math3.util.Pair;

public class HRExecuteCustomPluginTool {

    private static final Log logger = LogFactory.getLog(HRExecuteCustomPluginTool.class);

    /**
     * Guards every read and write of handlerMethodMap in invokeClassMethod.
     */
    private static final Object LOCK = new Object();

    /**
     * Keys have the form class#method#argumentCount, and values pair the resolved Method with its
     * class. The map is built in access order, so even getOrDefault reorders entries; reads
     * therefore need LOCK as much as writes do.
     */
    private static final Map<String, Pair<Method,Class<?>>> handlerMethodMap =
        new LinkedHashMap<String, Pair<Method, Class<?>>>(16,0.75f,true);

    /**
     * 获取当前反射方法差异化时代码是否有重写
     * @param formNum formid
     * @param invokeSign 方法签名
     * @param objects 参数
     * @return 是否存在重编码
     * */
    public static boolean existOverrideMethod(Optional<String> formNum, String invokeSign, Object... objects){
        // Index 0 is getStackTrace, 1 this method, 2 its caller; it must be called directly from the
        // instrumented method, not through a helper.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StackTraceElement element = stackTraceElements[2];
        String invokeClassName = element.getClassName();
        String invokeMethodName = element.getMethodName();

        String isv = ISVServiceHelper.getISVInfo().getId();
        // The form number becomes the form's metadata id, because records are compared by that id
        // under "form". An empty Optional stays empty and turns the form check off.
        Optional<String> formId = formNum.map(it -> MetadataDao.getIdByNumber(it, MetaCategory.Form));


        List<Map<String, String>> list = DiffCache.listEnabledHandler(isv).stream().filter(map -> {
            String recordFormId = map.get("form");
            // If no form number is given, the form is ignored. A record whose form is null applies
            // to every form; otherwise the ids must be equal. Class, method and signature are
            // compared ignoring case, and here only records whose isoverride is "true" count.
            return (!formId.isPresent() || null == recordFormId || formId.get().equals(recordFormId))
                && map.get("sourceclassname").equalsIgnoreCase(invokeClassName)
                && map.get("sourcemethodname").equalsIgnoreCase(invokeMethodName)
                && map.get("sourcemethodsign").equalsIgnoreCase(invokeSign)
                && map.get("isoverride").equalsIgnoreCase("true");
        }).collect(Collectors.toList());

        // Two or more records for one point are refused rather than picking one of them.
        if (list.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("执行差异化方法失败. 该埋点有多条记录，请合并.",
                "HRExecuteCustomPluginTool_1","hrmp-hbp-business"));
        }
        // Returns false when no record matches.
        return 1 ==  list.size();
    }


    /**
     * 执行差异化插件中被重编码的方法
     * @param formNum 界面编码（可以为空）
     * @param invokeSign 方法签名
     * @param objects 参数
     * */
    public static Object executePluginMethod(Optional<String> formNum, String invokeSign, Object... objects){
        // Uses the same caller frame at index 2 as existOverrideMethod, so this method must also
        // be invoked directly by the instrumented method.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StackTraceElement element = stackTraceElements[2];
        String invokeClassName = element.getClassName();
        String invokeMethodName = element.getMethodName();

        String isv = ISVServiceHelper.getISVInfo().getId();
        Optional<String> formId = formNum.map(it -> MetadataDao.getIdByNumber(it, MetaCategory.Form));


        List<Map<String, String>> list = DiffCache.listEnabledHandler(isv).stream().filter(map -> {
            String recordFormId = map.get("form");
            // Same form, class, method and signature rule, but without the isoverride condition,
            // so any matching record is executed.
            return (!formId.isPresent() || null == recordFormId || formId.get().equals(recordFormId))
                && map.get("sourceclassname").equalsIgnoreCase(invokeClassName)
                && map.get("sourcemethodname").equalsIgnoreCase(invokeMethodName)
                && map.get("sourcemethodsign").equalsIgnoreCase(invokeSign);
        }).collect(Collectors.toList());

        if (list.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("执行差异化方法失败. 该埋点有多条记录，请合并.",
                "HRExecuteCustomPluginTool_1","hrmp-hbp-business"));
        }

        // With exactly one match, the target is invoked and its duration in milliseconds is logged
        // together with the source class, method and signature.
        if (1 == list.size()) {
            Map<String, String> diffTarget = list.get(0);
            long beginTime = System.currentTimeMillis();
            Object resultObj = invokeClassMethod(diffTarget.get("targetclassname"),diffTarget.get("targetmethodname"),objects);
            long endTime = System.currentTimeMillis();
            String  callMsg = "complete call customer Class : className:{},methodName:{},total cost:{},in the Class:className:{},methodName:{},singFlag:{}";
            logger.info(callMsg, diffTarget.get("targetclassname"),diffTarget.get("targetmethodname"),String.valueOf(endTime - beginTime), invokeClassName, invokeMethodName, invokeSign);
            return  resultObj;
        }
        // Null is returned both when no record matches and when the target itself returns null, so
        // the return value alone cannot tell these cases apart.
        return null;
    }

    /**
     * Resolves methodName on className by name alone. Each call creates a new instance through the
     * no-argument constructor and passes it the leading arguments.
     */
    private static Object invokeClassMethod(String className, String methodName, Object ... objects){
        try {
            int parameterLength = objects.length;
            String cacheKey = getKey(className, methodName, parameterLength);
            Method method;
            Class<?> clazz;
            // handlerMethodMap缓存中有值则直接使用.
            int methodNameCount = 0;
            synchronized (LOCK){
                // A missing entry yields a pair of nulls, which triggers the lookup below.
                Pair<Method, Class<?>> pair = handlerMethodMap.getOrDefault(cacheKey, new Pair<>(null, null));
                method = pair.getKey();
                clazz = pair.getValue();
                if (null == method){
                    // getMethods returns public methods, including inherited ones, so an inherited
                    // public method with the same name also counts as an overload.
                    clazz = TypesContainer.getOrRegister(className);
                    Method[] methods = clazz.getMethods();
                    for (Method m : methods) {
                        if (m.getName().equals(methodName)) {
                            method = m;
                            handlerMethodMap.put(cacheKey, new Pair<>(m ,clazz));
                            methodNameCount ++;
                        }
                    }
                    // Example: two public methods named "handle" give a count of 2. A cached pair
                    // would otherwise point at whichever of them was seen last.
                    if (methodNameCount >= 2){
                        handlerMethodMap.remove(cacheKey);
                    }
                }
            }

            // The count is nonzero only when this call did the lookup, so a cache hit skips this
            // check.
            if (methodNameCount >= 2){
                // The cache entry has already been removed under LOCK.
                throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.HRExecuteCustomPluginTool.invokeClassMethod",
                    ResManager.loadKDString("执行差异化方法失败，类%1$s的方法%2$s不能重命，不支持重载，请为方法重新命名"
                        ,"HRExecuteCustomPluginTool_2","hrmp-hbp-business", new Object[]{className, methodName})));
            }
            // These KDExceptions are not in the catch list, so they reach the caller unchanged.
            if (null == method) {
                throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.HRExecuteCustomPluginTool.invokeClassMethod",
                    ResManager.loadKDString("执行差异化方法失败，类%1$s的方法%2$s不存在."
                        ,"HRExecuteCustomPluginTool_3","hrmp-hbp-business", new Object[]{className, methodName})));
            }
            if (null == method || null == clazz) return null;
            // Arguments are cut to the target's parameter count: given (a, b, c) and a
            // one-parameter target, only a is passed. Arrays.copyOfRange pads with nulls if fewer
            // arguments were supplied.
            return method.invoke(clazz.newInstance(), Arrays.copyOfRange(objects,0,method.getParameterCount()));
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // 对于插件代码中的异常, 直接抛出. 包在InvocationTargetException中.
            if (e instanceof InvocationTargetException && e.getCause() instanceof RuntimeException){
                // A runtime exception from plugin code is rethrown as is; checked
                // causes fall through to the generic KDException.
                throw (RuntimeException) e.getCause();
            }
            // Other reflection failures, and checked exceptions from plugin code, are wrapped here
            // with the original exception as the message argument.
            throw new KDException(new ErrorCode("kd.hr.hbp.business.service.diff.HRExecuteCustomPluginTool.invokeClassMethod",
                ResManager.loadKDString("执行差异化方法失败.","HRExecuteCustomPluginTool_4","hrmp-hbp-business")), new Object[]{e});
        }
    }

    /**
     * Example: "x.Y", "run" and 2 give "x.Y#run#2".
     */
    private static String getKey(String className, String methodName, int parametersLength) {
        return className + "#" + methodName + "#" + parametersLength;
    }
}
