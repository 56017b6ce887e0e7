/*
 * Wraps the platform's PluginProxy, created once in the constructor. The callBefore, callAfter,
 * callReplace, callReplaceIfPresent and getPlugins methods pass straight to that proxy. caseName,
 * defaultPlugin and pluginList are plain fields kept beside the proxy.
 */
package kd.hr.hbp.business.service.diff;

import java.util.List;

import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginFilter;
import kd.bos.extplugin.PluginProxy;

public class HRPluginProxy<P> {
    private PluginProxy<P> pPluginProxy;
    private String caseName;
    private P defaultPlugin;
    private List<P> pluginList;

    /**
     * Sets the inner proxy, caseName and defaultPlugin; pluginList stays null unless its setter is
     * called.
     */
    public HRPluginProxy(P defaultPlugin, Class<P> pluginCls, String caseName, PluginFilter filter) {
        PluginProxy<P> pPluginProxy = PluginProxy.create(defaultPlugin, pluginCls, caseName, filter);
        this.pPluginProxy = pPluginProxy;
        this.caseName = caseName;
        this.defaultPlugin = defaultPlugin;
    }

    public <R> List<R> callAfter(PluginCall<P, R> caller) {
        return pPluginProxy.callAfter(caller);
    }

    public <R> List<R> callBefore(PluginCall<P, R> caller) {
        return pPluginProxy.callBefore(caller);
    }

    public <R> List<R> callReplace(PluginCall<P, R> caller) {
        return pPluginProxy.callReplace(caller);
    }

    public <R> List<R> callReplaceIfPresent(PluginCall<P, R> caller) {
        return pPluginProxy.callReplaceIfPresent(caller);
    }

    /**
     * Asks the inner proxy for its plugins; the separate pluginList field is not consulted.
     */
    public  List<P> getPlugins() {
        return pPluginProxy.getPlugins();
    }

    public String getCaseName() {
        return caseName;
    }

    /**
     * Changes only this field; the inner proxy keeps the caseName it was created with.
     */
    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public P getDefaultPlugin() {
        return defaultPlugin;
    }

    /**
     * Likewise, the inner proxy keeps the default plugin given at construction.
     */
    public void setDefaultPlugin(P defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public List<P> getPluginList() {
        return pluginList;
    }

    public void setPluginList(List<P> pluginList) {
        this.pluginList = pluginList;
    }
}
