package kd.hr.hbp.business.service.funcentity.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 实体字段属性注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityFieldProperty {
    /**
     * 表达式，即取值属性，.嵌套链
     *
     * @return 表达式
     */
    String value();
}
