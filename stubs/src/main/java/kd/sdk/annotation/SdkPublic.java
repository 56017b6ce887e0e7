// Stand-in of the host platform class kd.sdk.annotation.SdkPublic, written from this project's callers.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class or member as part of the public SDK. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
    String scriptName() default "";
}
