// Stand-in of the host platform class kd.sdk.annotation.SdkInternal, written from this project's callers.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class or member as internal to the platform. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkInternal {
}
