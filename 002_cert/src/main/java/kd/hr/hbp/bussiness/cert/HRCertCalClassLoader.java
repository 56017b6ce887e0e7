/*
 * Reads the group-to-calculator-class mapping from HRCertDBUtils and returns a new map with the
 * same group ids, each class name decoded through HRCertUtils.decode4Cache.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class HRCertCalClassLoader {

    private static final Set<String> allowedClassNameSet =
        Sets.newHashSet("kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory");

    public static Map<String, String> getGroupUsedCalClass() {
        // The check runs before the database read.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        Map<String, String> groupCalClassSrcMap = HRCertDBUtils.getGroupUsedCalClass();
        Map<String, String> groupCalClassMap = new HashMap<>(16);
        groupCalClassSrcMap.forEach((groupId, calClassName) -> {
            // 解密处理
            String previousClassName = groupCalClassMap.put(groupId, HRCertUtils.decode4Cache(calClassName));
        });
        return groupCalClassMap;
    }

}
