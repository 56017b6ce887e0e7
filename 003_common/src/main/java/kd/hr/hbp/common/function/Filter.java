package kd.hr.hbp.common.function;

/**
 * 定义一个接口来指定一个筛选器
 * 用于通过某些条件从集合中筛选一部分元素
 *
 * @param <T> 筛选操作所作用的元素类型
 */
@FunctionalInterface
public interface Filter<T> {
    /**
     * 如果传递给它的元素满足指定条件则返回true
     * 否则返回false
     *
     * @param element 要检查的元素
     * @return 如果元素满足条件则返回true，否则返回false
     */
    boolean accept(T element);
}
