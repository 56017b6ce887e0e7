/*
 * Sorts an Object array in place by quick sort, leaving compareLarge and compareEqual for
 * subclasses to define; elements end in ascending order by compareLarge.
 */
package kd.hr.hbp.business.application.impl.common;

import kd.hr.hbp.business.application.common.ISortingArrayService;
import kd.sdk.annotation.SdkPublic;

/**
 * 排序抽象实现
 */
@SdkPublic
public abstract class AbstractSortingArrayService implements ISortingArrayService {

    /**
     * 快速排序入口
     * @param arr
     */
    @Override
    public void quickSort(Object[] arr) {
        // Null and empty arrays are returned unchanged.
        if (arr == null || arr.length == 0)
            return;
        quickSort(arr, 0, arr.length - 1);
    }

    /**
     * 快速排序
     * @param arr
     * @param low
     * @param high
     */
    @Override
    public void quickSort(Object[] arr, int low, int high) {
        // 区间内的关键字个数小于等于1时，返回，不用排了
        if (low >= high)
            return;

        Object stand = arr[low]; // 将第一个值作为基准数，可以随机高效选取
        int i = low, j = high;
        // Example: [3,1,2] with pivot 3 becomes [2,1,3] with the pivot at index 2; elements equal
        // to the pivot stay on the right, since the right scan skips them.
        while (i < j) {
            // 从右面开始找比基准数小的
            while (i < j && (compareLarge(arr[j], stand) || compareEqual(arr[j], stand)))
                j--;
            arr[i] = arr[j]; // 比较小的值放左面
            // 从左面开始找比基准数大的
            while (i < j && (compareLarge(stand, arr[i])))
                i++;
            arr[j] = arr[i]; // 比较大的值放右面
        }
        arr[i] = stand; // 左右两个值的中间点i即为基准值的位置
        quickSort(arr, low, i); // 递归排左半边
        quickSort(arr, i + 1, high); // 递归排右半边
    }
}
