package kd.hr.hbp.common.function;

/**
 * 用于定义匹配逻辑的接口
 *
 * @param <T> 要进行匹配的对象类型
 */
@FunctionalInterface
public interface Matcher<T> {

    /**
     * 根据特定的规则对给定对象进行逻辑匹配
     *
     * @param object 要进行匹配的对象
     * @return 如果给定对象满足匹配逻辑则返回true，否则返回false
     */
    boolean match(T object);

}
