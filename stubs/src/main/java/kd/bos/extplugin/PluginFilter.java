// Stand-in of the host platform class kd.bos.extplugin.PluginFilter, written from this project's callers.
package kd.bos.extplugin;

/** Decides whether a found extension plugin takes part. */
@FunctionalInterface
public interface PluginFilter {
    boolean accept(Object plugin);
}
