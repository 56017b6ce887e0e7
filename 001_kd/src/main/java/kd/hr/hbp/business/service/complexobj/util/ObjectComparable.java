/*
 * Picks whichever of two values sorts first under an ascending or descending order.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Comparator;

public class ObjectComparable {
    /**
     *  获取排序值最小或者最大的
     * @param obj1 最小或者最大
     * @param obj2 最小或者最大
     * @param order 排序方式
     * @return  最小或者最大的
     */
    public static Object getHeadMostObject(Object obj1, Object obj2, String order) {
        // Returns obj1 when both compare equal. An order of desc, in any case, reverses natural
        // order, and any other text keeps it. Example: 3 and 5 give 3 ascending and 5 for desc. If
        // either value is not Comparable, including null, the result is null.
        if (obj1 instanceof Comparable && obj2 instanceof Comparable) {
            Comparable comp1 = (Comparable) obj1;
            Comparable comp2 = (Comparable) obj2;
            Comparator<Comparable> comparator = Comparator.naturalOrder();
            if (order.equalsIgnoreCase("desc")) {
                comparator = Comparator.reverseOrder();
            }
            return comparator.compare(comp1, comp2) <= 0 ? obj1 : obj2;
        }
        return null;
    }
}
