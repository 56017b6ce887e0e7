// Stand-in of the host platform class kd.bos.extplugin.PluginProxy, written from this project's callers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Runs a default plug-in together with the extension plug-ins of its type. Extensions are the implementations
 * of the plug-in interface listed in META-INF/services/&lt;interface&gt; on the class path (java.util.ServiceLoader),
 * kept when the filter accepts them.
 */
public final class PluginProxy<P> {
    private final P defaultPlugin;
    private final List<P> plugins = new ArrayList<>();

    private PluginProxy(P defaultPlugin, Class<P> pluginCls, PluginFilter filter) {
        this.defaultPlugin = defaultPlugin;
        for (P p : ServiceLoader.load(pluginCls)) {
            if (filter == null || filter.accept(p)) {
                plugins.add(p);
            }
        }
    }

    public static <P> PluginProxy<P> create(P defaultPlugin, Class<P> pluginCls, String caseName, PluginFilter filter) {
        return new PluginProxy<>(defaultPlugin, pluginCls, filter);
    }

    public List<P> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /** Extensions first, then the default. */
    public <R> List<R> callBefore(PluginCall<P, R> caller) {
        List<R> r = call(plugins, caller);
        r.addAll(call(List.of(defaultPlugin), caller));
        return r;
    }

    /** The default first, then the extensions. */
    public <R> List<R> callAfter(PluginCall<P, R> caller) {
        List<R> r = call(List.of(defaultPlugin), caller);
        r.addAll(call(plugins, caller));
        return r;
    }

    /** The extensions instead of the default; the default when there is none. */
    public <R> List<R> callReplace(PluginCall<P, R> caller) {
        return plugins.isEmpty() ? call(List.of(defaultPlugin), caller) : call(plugins, caller);
    }

    /** The extensions only; nothing when there is none. */
    public <R> List<R> callReplaceIfPresent(PluginCall<P, R> caller) {
        return call(plugins, caller);
    }

    private static <P, R> List<R> call(List<P> targets, PluginCall<P, R> caller) {
        List<R> result = new ArrayList<>();
        for (P p : targets) {
            if (p != null) {
                result.add(caller.call(p));
            }
        }
        return result;
    }
}
