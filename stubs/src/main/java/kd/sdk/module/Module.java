// Stand-in of the host platform class kd.sdk.module.Module, written from this project's callers.
package kd.sdk.module;

/** Implemented by the class that carries an SdkModule description. */
public interface Module {
}
