/*
 * Joins strings by adding the separator after every element, the last one included: ["a","b"] with
 * "," gives "a,b,". A null or empty collection gives "".
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.Collection;

/**
 * @Description list的通用的方法
 */
public class FormulaListUtils {
    public static String join(Collection<String> collection, String str) {
        if (null == collection || collection.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (String temp: collection) {
            result.append(temp).append(str);
        }
        return result.toString();
    }
}
