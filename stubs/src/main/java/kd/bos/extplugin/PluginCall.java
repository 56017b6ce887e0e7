// Stand-in of the host platform class kd.bos.extplugin.PluginCall, written from this project's callers.
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginCall<P, R> {
    R call(P plugin);
}
