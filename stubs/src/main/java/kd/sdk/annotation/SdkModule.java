// Stand-in of the host platform class kd.sdk.annotation.SdkModule, written from this project's callers.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes an SDK module: where it belongs and which packages it exports. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkModule {
    String cloud() default "";

    String app() default "";

    String name() default "";

    String desc() default "";

    String[] includePackages() default {};
}
