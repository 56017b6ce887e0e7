package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

/**
 * Factory for HRPluginProxy.
 */
public class HRPlugInProxyFactory  {
    /**
     * 创建差异化插件代理
     * @param defaultPlugin 差异化的插件 create(this, FormPlugin.class)
     * @param pluginCls 差异化插件的Class
     * @param caseName 差异化埋点caseName
     * @param filter 差异化插件过滤
     * */
    public static <P> HRPluginProxy<P> create(P defaultPlugin, Class<P> pluginCls, String caseName, PluginFilter filter) {
        // A new proxy is built on every call; nothing is cached here.
        return new HRPluginProxy<>(defaultPlugin, pluginCls, caseName, filter);
    }
}
