/*
 * Resolves the map function a plugin field supplies, in one of two ways. It either calls a
 * microservice through HRMServiceHelper, or it loads the class named by the service path and
 * invokes the method reflectively on a new instance. The two entry points mirror each other, one
 * returning the AlgoX function and the other the Algo function. Both throw KDBizException carrying
 * the field alias when the plugin configuration is missing or the method cannot be found or
 * invoked. The method names used for lookup are the constants at the top of the class.
 */
package kd.hr.hbp.business.service.complexobj.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.upgrade.ClassManager;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;

public class QueryPluginFieldService {

    /**
     * Must equal the method name a plugin implementation declares, since both the service call and
     * getMethod look it up by this string.
     */
    public static final String GET_PLUGIN_ALGO_X_SERVICE_NAME = "getPluginFieldAlgoXFunction";

    public static final String GET_PLUGIN_ALGO_SERVICE_NAME = "getPluginFieldAlgoFunction";

    /**
     * Requires pluginFieldInfo to carry a plugin configuration; the returned function is then used
     * to extend oldRowMeta with the plugin column.
     */
    public static PluginAlgoXFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta,
                                                                  HRComplexObjFieldInfo pluginFieldInfo) {
        // 获取插件字段对象
        PluginFieldCommonBo pluginField = pluginFieldInfo.getPluginField();
        // Fails fast with the field alias in the message rather than reaching the service call
        // with no configuration.
        if (pluginField == null) {
            throw new KDBizException(MessageFormat.format(
                    ResManager.loadKDString("获取插件字段对象为空_alias={0}",
                            "QueryPluginFieldService_0",
                            "hrmp-hbp-business",
                            new Object[0]),
                    pluginFieldInfo.getAlias()));
        }

        // 指定的服务发布为M服务
        if (pluginField.isMService()) {
            // Service branch: the cloud name is lowercased with Locale.ROOT so the result does not
            // depend on the default locale. The returned object is cast, so anything other than a
            // PluginAlgoXFunction raises ClassCastException.
            return (PluginAlgoXFunction) HRMServiceHelper.invokeBizService(pluginField.getCloud().toLowerCase(Locale.ROOT),
                    pluginField.getApp(), pluginField.getServicePath(), GET_PLUGIN_ALGO_X_SERVICE_NAME, context,
                    oldRowMeta, pluginFieldInfo);
        } else {
            // 反射构建方法
            try {
                // In the reflective branch the service path is treated as a class name.
                Class<?> clazz = ClassManager.forName(pluginField.getServicePath());
                // getMethod finds only public methods and needs these exact parameter types.
                Method getPluginFieldAlgoXFunctionMethod = clazz.getMethod(GET_PLUGIN_ALGO_X_SERVICE_NAME,
                        HRComplexObjContext.class, RowMeta.class, HRComplexObjFieldInfo.class);

                // A fresh instance is created through the no-argument constructor on every call,
                // so the plugin class needs an accessible no-arg constructor.
                return (PluginAlgoXFunction) getPluginFieldAlgoXFunctionMethod.invoke(clazz.newInstance(), context,
                        oldRowMeta, pluginFieldInfo);
            } catch (NoSuchMethodException e) {
                // Raised when the class has no public method with this name and signature; the
                // message carries only the alias.
                throw new KDBizException(MessageFormat.format(
                        ResManager.loadKDString("找不到获取algoX插件字段函数接口实现方法_字段alias={0}",
                                "QueryPluginFieldService_1",
                                "hrmp-hbp-business",
                                new Object[0]),
                        pluginFieldInfo.getAlias()));
            } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
                // InvocationTargetException covers exceptions thrown inside the plugin method
                // itself; all three causes produce the same message.
                throw new KDBizException(MessageFormat.format(
                        ResManager.loadKDString("执行获取algoX插件字段函数接口实现方法失败_字段alias={0}",
                                "QueryPluginFieldService_2",
                                "hrmp-hbp-business",
                                new Object[0]),
                        pluginFieldInfo.getAlias()));
            }
        }
    }

    /**
     * Mirrors the AlgoX lookup but targets getPluginFieldAlgoFunction and returns a
     * PluginAlgoFunction.
     */
    public static PluginAlgoFunction getPluginFieldAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta,
                                                                HRComplexObjFieldInfo pluginFieldInfo) {
        // 获取插件字段对象
        PluginFieldCommonBo pluginField = pluginFieldInfo.getPluginField();
        // Same missing-configuration check and message key as the AlgoX variant.
        if (pluginField == null) {
            throw new KDBizException(MessageFormat.format(
                    ResManager.loadKDString("获取插件字段对象为空_alias={0}",
                            "QueryPluginFieldService_0",
                            "hrmp-hbp-business",
                            new Object[0]),
                    pluginFieldInfo.getAlias()));
        }

        // 指定的服务发布为M服务
        if (pluginField.isMService()) {
            // The cloud name is passed as stored, without lowercasing.
            return (PluginAlgoFunction) HRMServiceHelper.invokeBizService(pluginField.getCloud(),
                    pluginField.getApp(), pluginField.getServicePath(), GET_PLUGIN_ALGO_SERVICE_NAME, context,
                    oldRowMeta, pluginFieldInfo);
        } else {
            // 反射构建方法
            try {
                Class<?> clazz = ClassManager.forName(pluginField.getServicePath());
                // Resolves the Algo method name with the same three parameter types.
                Method getPluginFieldAlgoXFunctionMethod = clazz.getMethod(GET_PLUGIN_ALGO_SERVICE_NAME,
                        HRComplexObjContext.class, RowMeta.class, HRComplexObjFieldInfo.class);
                // Same per-call instance creation as the AlgoX branch; the result must be a
                // PluginAlgoFunction or the cast fails.
                return (PluginAlgoFunction) getPluginFieldAlgoXFunctionMethod.invoke(clazz.newInstance(), context,
                        oldRowMeta, pluginFieldInfo);
            } catch (NoSuchMethodException e) {
                // Uses its own message key so the error says an Algo rather than an AlgoX function
                // was not found.
                throw new KDBizException(MessageFormat.format(
                        ResManager.loadKDString("找不到获取algo插件字段函数接口实现方法_字段alias={0}",
                                "QueryPluginFieldService_3",
                                "hrmp-hbp-business",
                                new Object[0]),
                        pluginFieldInfo.getAlias()));
            } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
                // Same grouping of invocation and instantiation failures, reported under the Algo
                // message key.
                throw new KDBizException(MessageFormat.format(
                        ResManager.loadKDString("执行获取algo插件字段函数接口实现方法失败_字段alias={0}",
                                "QueryPluginFieldService_4",
                                "hrmp-hbp-business",
                                new Object[0]),
                        pluginFieldInfo.getAlias()));
            }
        }
    }

}
