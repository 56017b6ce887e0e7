/*
 * Ranks a DynamicObject against search keywords so that candidates can be sorted. The constructor
 * scores how much of the object's name or number a keyword covers and keeps the best ratio.
 * compareTo puts higher scores first; on a near tie it falls back to comparing the fields named in
 * keyList, in the direction given by the parallel orderList. compareByObj and getRet compare
 * single field values by type.
 */
package kd.hr.hbp.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Comparable is raw, so compareTo casts its argument and throws ClassCastException for anything
 * that is not a DynamicObjectCandidate.
 */
public class DynamicObjectCandidate implements Comparable {
    private DynamicObject obj;
    private double score = (double)0.0F;
    /**
     * Parallel to orderList: index i of orderList is "desc" (any case) or anything else, meaning
     * ascending, for the field named at index i here. orderList must be at least as long as this
     * list.
     */
    private ArrayList keyList;
    private ArrayList orderList;
    /**
     * Only these four exact classes count as numbers; other Number types such as Short fall
     * through to comparing toString text.
     */
    private static final Set<Class<?>> NUMBER_CLS_SET = new HashSet();

    static {
        NUMBER_CLS_SET.add(Integer.class);
        NUMBER_CLS_SET.add(Long.class);
        NUMBER_CLS_SET.add(Double.class);
        NUMBER_CLS_SET.add(BigDecimal.class);
    }

    private static boolean isNumber(Class<?> cls) {
        return NUMBER_CLS_SET.contains(cls);
    }

    public DynamicObjectCandidate(DynamicObject obj, String[] searchKey, Boolean bHasName, Boolean bHasNumber, ArrayList keyList, ArrayList orderList) {
        this.keyList = keyList;
        this.orderList = orderList;

        // Example: keyword "ab" against name "abcd" scores 2/4 = 0.5, and against number "ab12x"
        // scores 2/5 = 0.4, so the score stays 0.5. With no match at all the score stays 0.
        for(int i = 0; i < searchKey.length; ++i) {
            String keyStr = searchKey[i];
            keyStr = keyStr.toLowerCase(Locale.ROOT);
            this.obj = obj;
            String name = obj.getString("name").toLowerCase(Locale.ROOT);
            String number = obj.getString("number").toLowerCase(Locale.ROOT);

            double sc;
            // The length check keeps the divisor of the ratio non-zero.
            if (bHasName && name.length() > 0 && name.toLowerCase(Locale.ROOT).contains(keyStr)) {
                sc = keyStr.length() * 1.0 / name.length();
                if (this.score < sc) {
                    this.score = sc;
                }
            }

            if (bHasNumber && number.length() > 0 && number.toLowerCase(Locale.ROOT).contains(keyStr)) {
                sc = keyStr.length() * 1.0 / number.length();
                if (this.score < sc) {
                    this.score = sc;
                }
            }
        }

    }

    public DynamicObject getDynamicObject() {
        return this.obj;
    }

    /**
     * Returns 1 when the other score is higher by more than 1e-05, so an ascending sort puts the
     * best matches first. Differences within 1e-05 count as ties.
     */
    public int compareTo(Object other) {
        DynamicObjectCandidate otherObj = (DynamicObjectCandidate)other;
        double differ = otherObj.score - this.score;
        if (differ > 1e-05) {
            return 1;
        } else if (differ < -1e-05) {
            return -1;
        } else {
            return this.compareToOther(other);
        }
    }

    private int compareToOther(Object other) {
        int ret = 0;
        DynamicObjectCandidate otherObj = (DynamicObjectCandidate)other;

        // Fields are compared in keyList order and the first non-zero result wins. When only one
        // side has a value, that side sorts after under ascending and before under "desc"; two
        // nulls count as equal.
        for(int i = 0; i < this.keyList.size(); ++i) {
            String key = (String)this.keyList.get(i);
            Object value = this.obj.get(key);
            Object otherValue = otherObj.getDynamicObject().get(key);
            if (value != null && otherValue != null) {
                ret = compareByObj(value, otherValue, (String)this.orderList.get(i));
            } else if (value != null) {
                String order = (String)this.orderList.get(i);
                ret = 1;
                if (order.equalsIgnoreCase("desc")) {
                    ret = -1 * ret;
                }
            } else if (otherValue != null) {
                String order = (String)this.orderList.get(i);
                ret = -1;
                if (order.equalsIgnoreCase("desc")) {
                    ret = -1 * ret;
                }
            } else {
                ret = 0;
            }

            if (ret != 0) {
                break;
            }
        }

        return ret;
    }

    private static int compareByObj(Object v1, Object v2, String order) {
        int ret = 0;
        // The type is taken from v1 alone and v2 is cast to it, so values of different types throw
        // ClassCastException.
        Class<?> cls = v1.getClass();
        if (isNumber(cls)) {
            ret = getRet((Number)v1, (Number)v2, ret, cls);
        } else if (cls == String.class) {
            String s1 = (String)v1;
            String s2 = (String)v2;
            ret = s1.compareToIgnoreCase(s2);
        } else if (Date.class.isAssignableFrom(cls)) {
            Date date1 = (Date)v1;
            Date date2 = (Date)v2;
            ret = date1.compareTo(date2);
        } else if (cls == OrmLocaleValue.class) {
            OrmLocaleValue o1 = (OrmLocaleValue)v1;
            OrmLocaleValue o2 = (OrmLocaleValue)v2;
            // Localized values are compared by their default-language text, ignoring case.
            ret = o1.getDefaultItem().compareToIgnoreCase(o2.getDefaultItem());
        } else {
            String s1 = v1.toString();
            String s2 = v2.toString();
            ret = s1.compareToIgnoreCase(s2);
        }

        if (order.equalsIgnoreCase("desc")) {
            ret = -1 * ret;
        }

        return ret;
    }

    /**
     * Integer and Long are widened to double and compared with a 1e-05 tolerance: 5 vs 2 gives 1,
     * 3 vs 3 gives 0. BigDecimal uses exact compareTo, and any other class returns the incoming
     * ret unchanged.
     */
    private static int getRet(Number v1, Number v2, int ret, Class<?> cls) {
        Double d1 = null;
        Double d2 = null;
        if (cls == Integer.class) {
            d1 = new Double((double)(Integer)v1);
            d2 = new Double((double)(Integer)v2);
        } else if (cls == Long.class) {
            d1 = new Double((double)(Long)v1);
            d2 = new Double((double)(Long)v2);
        } else if (cls == Double.class) {
            d1 = (Double)v1;
            d2 = (Double)v2;
        } else if (cls == BigDecimal.class) {
            BigDecimal b1 = (BigDecimal)v1;
            BigDecimal b2 = (BigDecimal)v2;
            ret = b1.compareTo(b2);
        }

        if (d1 != null && d2 != null) {
            double d3 = d1 - d2;
            if (d3 > 1e-05) {
                ret = 1;
            } else if (d3 < -1e-05) {
                ret = -1;
            } else {
                ret = 0;
            }
        }

        return ret;
    }
}
