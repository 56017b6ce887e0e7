package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * @Description List工具类
 */
public class HRListUtils {

    /**
     * 将List分成每份指定大小的子集
     *
     * @param totalList   需要分组的总List
     * @param oneListSize 每一个小List的大小
     * @return
     */
    public static <T> List<List<T>> splitList(List<T> totalList, int oneListSize) {
        // Null or empty input gives an immutable empty list.
        if (Objects.isNull(totalList) || totalList.isEmpty())
            return Collections.emptyList();

        // A chunk size below 1 gives an empty list instead of an error.
        if (oneListSize < 1) {
            return Collections.emptyList();
        }

        int totalSize = totalList.size();
        // Ceiling division: 10 items with size 3 give 4 chunks of 3, 3, 3 and 1.
        int count = (totalSize + oneListSize - 1) / oneListSize;
        List<List<T>> returnList = new ArrayList<List<T>>(count);
        for (int index = 0; index < count; index++) {
            // The chunks are subList views, so they share data with the original list and become
            // invalid if its size changes.
            returnList.add(totalList.subList(index * oneListSize, Math.min((index + 1) * oneListSize, totalSize)));
        }
        return returnList;
    }

    /**
     * 生成in语句中需要的占位符
     * @param list list
     * @param <T> T
     * @return sql占位符
     */
    public static <T> String getListInSqlPlaceholder(List<T> list) {
        // Yields one "?" per element joined by commas, e.g. "?,?,?" for three elements; an empty
        // list gives "".
        return list.stream()
            .map(obj -> "?")
            .collect(Collectors.joining(","));
    }

    /**
     * 创建可变大小List
     *
     * @param values
     * @param <T>
     * @return
     */
    public static <T> ArrayList<T> toList(final T... values) {
        // The cast holds because the non-linked branch always builds an ArrayList.
        return (ArrayList<T>) list(false, values);
    }

    /**
     * 创建一个列表，并使用给定的object数组初始化
     * 可以使用参数创建链接列表还是数组列表，默认为数组列表
     *
     * @param isLinked 是否为链表(List中最常用的就两种：ArrayList和LinkedList)
     * @param values 用于填充列表的数组
     * @param <T>    对象类型
     * @return 列表
     */
    public static <T> List<T> list(boolean isLinked, final T... values) {
        // With no values, a new empty list of the requested kind is returned.
        if (HRArrayUtils.isEmpty(values)) {
            return list(isLinked);
        }
        List<T> arrayList = isLinked ? new LinkedList<T>() : new ArrayList<T>(values.length);
        Collections.addAll(arrayList, values);
        return arrayList;
    }

    /**
     * 创建一个空的列表
     * 可以使用参数创建链接列表还是数组列表，默认为数组列表。
     *
     * @param isLinked 是否为链表
     * @param <T>    对象类型
     * @return 列表
     */
    public static <T> List<T> list(boolean isLinked) {
        return isLinked ? new LinkedList<T>() : new ArrayList<T>();
    }

    /**
     * 创建一个列表
     * @param <T> 对象类型
     * @return 列表
     */
    public static <T> List<T> newArrayList() {
        return new ArrayList<T>(16);
    }

    /**
     * 创建一个列表
     * @param initialCapacity 初始容量
     * @param <T>
     * @return
     */
    public static <T> List<T> newArrayList(int initialCapacity) {
        return new ArrayList<T>(initialCapacity);
    }

}
