package kd.hr.hbp.common.function;

/**
 * 定义一个接口来表示对象的编辑操作
 *
 * @param <T> 被编辑对象的类型
 */
@FunctionalInterface
public interface Editor<T> {
    /**
     * 对给定的对象执行编辑操作并返回编辑后的对象
     *
     * @param object 要被编辑的对象
     * @return 编辑后的结果对象
     */
    T edit(T object);
}
