/*
 * Declares an in-place quick sort over Object arrays whose order is set by compareEqual and
 * compareLarge.
 */
package kd.hr.hbp.business.application.common;

/**
 * 排序接口
 */
public interface ISortingArrayService {

    /**
     * 快速排序接口
     * @param arr
     */
    void quickSort(Object[] arr);

    void quickSort(Object[] arr, int lo, int hi);

    boolean compareEqual(Object o1, Object o2);

    boolean compareLarge(Object o1, Object o2);
}
