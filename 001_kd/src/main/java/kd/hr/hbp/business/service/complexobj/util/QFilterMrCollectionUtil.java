package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * 集合搜索
 */
public class QFilterMrCollectionUtil {
    /**
     * 求交集
     * 注，当参数为数值类型时，判断相等按 compareTo 为 0 判断
     *
     * @param coll1
     * @param coll2
     * @return 返回两个集合的交集
     */
    public static Set<Object> findIntersection(Set<Object> coll1, Set<Object> coll2) {
        // Returned elements come from coll2 in their original type, so an Integer 1 in coll2
        // matching a BigDecimal 1.00 in coll1 is kept as the Integer.
        Set<Object> intersection = new HashSet<>();
        Set<Object> coll1Set = createNormalizedSet(coll1);
        // 遍历 coll2，并检查 coll1 是否包含这些元素
        for (Object obj2 : coll2) {
            if (coll1Set.contains(normalizeForComparison(obj2))) {
                intersection.add(obj2);
            }
        }

        return intersection;
    }

    /**
     * 判断集合中是否存在某元素
     */
    public static boolean containsObject(Set<Object> coll, Object obj) {
        Object normalizedObj = normalizeForComparison(obj);
        Set<Object> collSet = createNormalizedSet(coll);
        return collSet.contains(normalizedObj);
    }

    // Helper method to create a normalized set, handling numeric types
    private static Set<Object> createNormalizedSet(Set<Object> coll) {
        // The normalized copy is rebuilt on every call, so repeated containsObject calls cost one
        // pass over coll each.
        Set<Object> collSet = new HashSet<>(coll.size());
        for (Object element : coll) {
            collSet.add(normalizeForComparison(element));
        }
        return collSet;
    }

    // Helper method to normalize objects for comparison, specifically handling numeric types
    private static Object normalizeForComparison(Object obj) {
        if (obj instanceof Number) {
            // 对于所有 Number 类型（Byte、Short、Integer、Long、Float、Double），
            // 转换为 BigDecimal 进行比较，以处理不同数值类型之间的相等性。
            // 像 0 和 0.0 这样的数字虽然在数学上相等，
            // 但在其原始类型（Integer vs Double）和字符串表示方面不同，因此去掉末尾的零。
            if (obj instanceof BigDecimal) {
                return ((BigDecimal) obj).stripTrailingZeros();
            }
            // Going through toString means a Double 0.1 becomes exactly 0.1, not the binary
            // expansion new BigDecimal(double) would give. Integer 5 and Double 5.0 both end up as
            // 5 after stripping zeros.
            return new BigDecimal(obj.toString()).stripTrailingZeros();
        }
        // 对于非 Number 类型，直接返回对象
        return obj;
    }
}
