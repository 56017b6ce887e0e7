package kd.hr.hbp.business.service.diff.annotaion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>API作用范围</p>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface KDOpenAopAPI {

    /**
     * <p>API作用范围</p>
     * 默认ALL
     * ALL-无区分
     * BEFORE-旧API（前端组件调用）
     * AFTER-新API（后端组件调用）
     *
     */
    KDOpenAopAPIScope scope() default KDOpenAopAPIScope.ALL;

}
