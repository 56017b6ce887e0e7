// Stand-in of the host platform class kd.sdk.annotation.SdkPlugin, written from this project's callers.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an SDK plug-in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPlugin {
    String name() default "";
}
