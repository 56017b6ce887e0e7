// Stand-in of the host platform class kd.bos.dataentity.entity.SimplePropertyAttribute, written from this project's callers.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a bean getter as a stored property; alias is the column name. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SimplePropertyAttribute {
    String alias() default "";

    String name() default "";

    boolean isPrimaryKey() default false;
}
