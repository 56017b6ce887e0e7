// Stand-in of the host platform class kd.sdk.annotation.SdkService, written from this project's callers.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an SDK service. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkService {
    String name() default "";
}
