/*
 * Supplies the arithmetic, equality and ordering operations a formula can call, overloaded for
 * BigDecimal, Integer, Boolean, String, Date, Calendar and DynamicObject arguments, plus helpers
 * that turn an untyped Object into Boolean, Integer or Date arrays. Integer add and subtract are
 * worked in BigDecimal so an out-of-range result raises a localized Exception instead of wrapping,
 * and both divide overloads round half-up to ten decimal places. Equality overloads treat two
 * nulls as equal, Integer and BigDecimal ordering reads null as zero, and each Date ordering
 * method gives null its own fixed answer. Date comparisons drop milliseconds and, when asked, the
 * time of day before comparing. The only field is a static logger, so instances hold no state of
 * their own.
 */
package kd.hr.hbp.business.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Implements Cloneable so that the clone override at the end can call Object.clone without it
 * throwing CloneNotSupportedException.
 */
public class HRDefineFunction implements Cloneable {

    /**
     * Shared by all instances; parseDate uses it to record date strings it could not parse.
     */
    private static final Log log = LogFactory.getLog(HRDefineFunction.class);

    /**
     * 两个高精度数加
     *
     * @param value1
     * @param value2
     * @return
     */
    public BigDecimal plus(BigDecimal value1, BigDecimal value2) {
        // Either argument being null throws NullPointerException; the result keeps the larger
        // scale of the two, e.g. 1.5 + 2.25 = 3.75 with scale 2.
        return value1.add(value2);
    }

    /**
     * 两个整数相加
     *
     * @param value1
     * @param value2
     * @return
     */
    public Integer plus(Integer value1, Integer value2) throws Exception {
        // String.valueOf on a null Integer yields the text "null", which the BigDecimal
        // constructor rejects with NumberFormatException, so null arguments fail here rather than
        // being read as zero.
        BigDecimal b1 = new BigDecimal(String.valueOf(value1));
        BigDecimal b2 = new BigDecimal(String.valueOf(value2));
        // The exact sum is kept, e.g. 2147483647 + 1 = 2147483648 rather than the wrapped
        // -2147483648 that int addition gives, so the range checks below can see it.
        BigDecimal b3 = b1.add(b2);
        BigDecimal bMax = new BigDecimal(String.valueOf(Integer.MAX_VALUE));
        // A sum above Integer.MAX_VALUE or below Integer.MIN_VALUE is rejected here.
        if (b3.compareTo(bMax) > 0) {
            // The message is resolved by key and resource project at run time; the two range
            // checks use different keys, and the checked Exception leaves the method.
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过大，超出了整数的最大值(2147483647)。",
                    "ParentFormulaParse_0", "hrmp-hbp-business", new Object[0]));
        }
        if (b3.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过小，小于整数的最小值(-2147483648)。",
                    "HRDefineFunction_0", "hrmp-hbp-business", new Object[0]));
        }
        // intValue is exact for any sum that got past the checks above.
        return b3.intValue();
    }

    /**
     * 两个高精度数相减
     *
     * @param value1
     * @param value2
     * @return
     */
    public BigDecimal subtract(BigDecimal value1, BigDecimal value2) {
        return value1.subtract(value2);
    }

    /**
     * 两个整数相减
     *
     * @param value1
     * @param value2
     * @return
     */
    public Integer subtract(Integer value1, Integer value2) throws Exception {
        BigDecimal b1 = new BigDecimal(String.valueOf(value1));
        BigDecimal b2 = new BigDecimal(String.valueOf(value2));
        // Worked case: -2147483648 - 1 = -2147483649, which is below bMin and throws the first
        // exception; 2147483647 - (-1) = 2147483648 trips the upper check instead.
        BigDecimal b3 = b1.subtract(b2);
        BigDecimal bMin = new BigDecimal(String.valueOf(Integer.MIN_VALUE));
        // A difference below Integer.MIN_VALUE or above Integer.MAX_VALUE is rejected here.
        if (b3.compareTo(bMin) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过小，小于整数的最小值(-2147483648)。",
                    "ParentFormulaParse_1", "hrmp-hbp-business", new Object[0]));
        }
        if (b3.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过大，超出了整数的最大值(2147483647)。",
                    "HRDefineFunction_1", "hrmp-hbp-business", new Object[0]));
        }
        // Both bounds have been checked, so the conversion back to int loses nothing.
        return b3.intValue();
    }


    /**
     * 两个高精度数相乘
     *
     * @param value1
     * @param value2
     * @return
     */
    public BigDecimal multiply(BigDecimal value1, BigDecimal value2) {
        // No rounding or range limit; the result's scale is the sum of the scales, e.g. 1.5 × 2.25
        // = 3.375.
        return value1.multiply(value2);
    }


    /**
     * 两个整数相乘
     *
     * @param value1
     * @param value2
     * @return
     */
    public BigDecimal multiply(Integer value1, Integer value2) {
        // Unlike plus and subtract, the product comes back as a BigDecimal, so it cannot overflow:
        // 65536 × 65536 = 4294967296. A null argument throws NullPointerException when it is
        // unboxed for the constructor.
        BigDecimal b1 = new BigDecimal(value1);
        BigDecimal b2 = new BigDecimal(value2);
        return b1.multiply(b2);
    }

    /**
     * 两个高精度数相除
     *
     * @param value1
     * @param value2
     * @return
     */
    public BigDecimal divide(BigDecimal value1, BigDecimal value2) throws Exception {

        BigDecimal b1 = new BigDecimal("0");
        // compareTo is used because it ignores scale, so a zero written as 0.00 is caught too;
        // BigDecimal.equals would see 0.00 and 0 as different.
        if (value2.compareTo(b1) == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。",
                    "ParentFormulaParse_3", "hrmp-hbp-business", new Object[0]));
        }
        //设置高精度保留小数位
        int scale = 10;
        // The quotient always has exactly ten decimal places, even when exact: 1 / 3 =
        // 0.3333333333, 2 / 3 = 0.6666666667, 4 / 2 = 2.0000000000.
        return value1.divide(value2, scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 两个整数相除
     *
     * @param value1
     * @param value2
     * @return
     */
    public BigDecimal divide(Integer value1, Integer value2) throws Exception {
        // Unboxing means a null divisor throws NullPointerException here instead of the localized
        // zero-divisor message.
        if (value2 == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。",
                    "ParentFormulaParse_3", "hrmp-hbp-business", new Object[0]));
        }
        //设置高精度保留小数位
        int scale = 10;
        // The int constructor gives scale 0, and the divide below still yields scale 10, e.g. 7 /
        // 2 = 3.5000000000.
        BigDecimal b1 = new BigDecimal(value1);
        BigDecimal b2 = new BigDecimal(value2);
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 四舍五入。例：Rounding(A,scale)；保留小数的位数为scale（非负整数）四舍五入
     *
     * @param value
     * @param scale
     * @return
     */
    public BigDecimal rounding(BigDecimal value, Integer scale) {
        // Rounds half-up to the requested places, e.g. 2.345 at scale 2 gives 2.35 and 2.344 gives
        // 2.34; a null scale throws NullPointerException on unboxing.
        return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 字符串是否相等
     *
     * @param string1
     * @param string2
     * @return
     */
    public boolean isEqual(final String string1, final String string2) {
        // Case-sensitive; two nulls count as equal, and a null against a non-null string counts as
        // unequal.
        if (string1 != null) {
            return string1.equals(string2);
        }
        return string2 == null;
    }

    /**
     * 高精度是否相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean isEqual(final BigDecimal value1, final BigDecimal value2) {
        if (value1 != null && value2 != null) {
            // compareTo ignores scale, so 2.0 and 2.00 are equal here although BigDecimal.equals
            // would say otherwise; a single null gives false.
            return value1.compareTo(value2) == 0;
        }
        return value1 == null && value2 == null;
    }

    /**
     * 整数是否相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean isEqual(final Integer value1, final Integer value2) {
        if (value1 != null) {
            // Integer.equals compares values, not references, so boxed values outside the
            // small-integer cache still match.
            return value1.equals(value2);
        }
        return value2 == null;
    }


    /**
     * 布尔类型是否相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean isEqual(final Boolean value1, final Boolean value2) {
        if (value1 != null) {
            // Same null rules as the other overloads: both null is true, only one null is false.
            return value1.equals(value2);
        }
        return value2 == null;
    }


    /**
     * 日期相等（到秒）
     *
     * @param date1
     * @param date2
     * @return
     */
    public boolean isEqual(final Date date1, final Date date2) {
        // Defaults to comparing the time of day as well, down to the second.
        return isEqual(date1, date2, true);
    }

    /**
     * 日期相等
     *
     * @param date1
     * @param date2
     * @param checkHourMinSec 是否比较时分秒
     * @return
     */
    public boolean isEqual(final Date date1, final Date date2, boolean checkHourMinSec) {

        if (date1 != null && date2 != null) {
            DateTime dateTime1 = new DateTime(date1);
            DateTime dateTime2 = new DateTime(date2);
            // Milliseconds are cleared so that, e.g., 10:00:00.200 and 10:00:00.900 compare as
            // equal.
            dateTime1 = dateTime1.withMillisOfSecond(0);
            dateTime2 = dateTime2.withMillisOfSecond(0);
            if (!checkHourMinSec) {
                // Both values were built in the JVM default time zone, so with the flag off any
                // two instants on the same calendar day in that zone compare as equal, whatever
                // their times.
                dateTime1 = dateTime1.withTimeAtStartOfDay();
                dateTime2 = dateTime2.withTimeAtStartOfDay();
            }

            return dateTime1.equals(dateTime2);
        }

        return date1 == null && date2 == null;
    }


    /**
     * 基础资料相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean isEqual(final DynamicObject value1, final DynamicObject value2) {
        if (value1 == null && value2 == null) {
            return true;
        }
        if ((value1 != null) && (value2 != null)) {
            final Object pkValue1 = value1.getPkValue();
            final Object pkValue2 = value2.getPkValue();
            // Primary keys are compared through their text, so a numeric key 100 and a string key
            // "100" match, and two objects whose keys are both null both give "null" and count as
            // equal.
            return String.valueOf(pkValue1).equals(String.valueOf(pkValue2));
        }
        return false;
    }

    /**
     * 高精度是否不相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean unEqual(BigDecimal value1, BigDecimal value2) {
        // Pure negation of the matching isEqual, so two nulls are never unequal.
        return !isEqual(value1, value2);
    }

    /**
     * 整数是否不相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean unEqual(Integer value1, Integer value2) {
        return !isEqual(value1, value2);
    }


    /**
     * 字符串是否不相等
     *
     * @param string1
     * @param string2
     * @return
     */
    public boolean unEqual(String string1, String string2) {
        return !isEqual(string1, string2);
    }

    /**
     * 布尔类型是否不相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean unEqual(Boolean value1, Boolean value2) {
        return !isEqual(value1, value2);
    }

    /**
     * Compares down to the second, the same as the two-argument isEqual.
     */
    public boolean unEqual(Date date1, Date date2) {
        return !isEqual(date1, date2, true);
    }

    public boolean unEqual(Date date1, Date date2, boolean checkHourMinSec) {
        return !isEqual(date1, date2, checkHourMinSec);
    }

    /**
     * 基础资料是否不相等。
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean unEqual(final DynamicObject value1, final DynamicObject value2) {
        return !isEqual(value1, value2);
    }

    /**
     * 是否大于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean gt(Integer value1, Integer value2) {
        // A null on either side is read as 0, e.g. gt(null, -1) is true and gt(null, 0) is false.
        if (value1 == null) {
            value1 = 0;
        }
        if (value2 == null) {
            value2 = 0;
        }
        return value1.compareTo(value2) > 0;
    }

    /**
     * 是否大于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean gt(Calendar value1, Calendar value2) {
        // Calendar.compareTo orders by time in milliseconds, so no second truncation happens here;
        // a null argument throws NullPointerException.
        return value1.compareTo(value2) > 0;
    }

    /**
     * 是否大于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean gt(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            // Nulls are read as zero, the same as the Integer overload.
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) > 0;
    }

    /**
     * 大于（到秒）
     *
     * @param date1
     * @param date2
     * @return
     */
    public boolean gt(Date date1, Date date2) {

        // A null date ranks below every other date: it is never greater, and any real date is
        // greater than null.
        if (date1 == null) {
            return false;
        }

        if (date2 == null) {
            return true;
        }
        //如果比较取小时、分、秒
        return gt(date1, date2, true);
    }


    /**
     * 是否大于
     *
     * @param date1
     * @param date2
     * @param checkHourMinSec 是否比较时分秒
     * @return
     */
    public boolean gt(Date date1, Date date2, boolean checkHourMinSec) {

        if (date1 == null) {
            return false;
        }

        if (date2 == null) {
            return true;
        }

        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        // Strict: two dates in the same second, or on the same day with the flag off, give false.
        return dateTime1.isAfter(dateTime2);
    }

    /**
     * 小于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean lt(Integer value1, Integer value2) {
        if (value1 == null) {
            value1 = 0;
        }
        if (value2 == null) {
            value2 = 0;
        }
        return value1.compareTo(value2) < 0;
    }


    /**
     * 小于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean lt(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) < 0;
    }


    /**
     * 小于（到秒）
     *
     * @param date1
     * @param date2
     * @return
     */
    public boolean lt(Date date1, Date date2) {
        // A null on either side gives false, so lt(null, d) is false even though gt(d, null) is
        // true.
        if (date1 == null) {
            return false;
        }

        if (date2 == null) {
            return false;
        }

        return lt(date1, date2, true);
    }

    /**
     * 小于
     *
     * @param date1
     * @param date2
     * @param checkHourMinSec 是否比较时分秒
     * @return
     */
    public boolean lt(Date date1, Date date2, boolean checkHourMinSec) {

        if (date1 == null) {
            return false;
        }

        if (date2 == null) {
            return false;
        }

        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }

        // Strict: values equal after truncation are not less.
        return dateTime1.isBefore(dateTime2);
    }


    /**
     * 小于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean lt(Calendar value1, Calendar value2) {
        // Compares by time in milliseconds with no truncation; a null argument throws
        // NullPointerException.
        return value1.compareTo(value2) < 0;
    }


    /**
     * 大于等于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean gtOrEqual(Integer value1, Integer value2) {
        if (value1 == null) {
            value1 = 0;
        }
        if (value2 == null) {
            value2 = 0;
        }
        return value1.compareTo(value2) >= 0;
    }


    /**
     * 大于等于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean gtOrEqual(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) >= 0;
    }

    /**
     * 大于等于（到秒）
     *
     * @param date1
     * @param date2
     * @return
     */
    public boolean gtOrEqual(Date date1, Date date2) {
        // Null again ranks as the earliest value: two nulls are equal, so the answer is true, and
        // null is greater-or-equal only to another null.
        if (date1 == null && date2 == null) {
            return true;
        }

        if (date1 == null) {
            return false;
        }

        if (date2 == null) {
            return true;
        }

        return gtOrEqual(date1, date2, true);
    }

    /**
     * 大于等于
     *
     * @param date1
     * @param date2
     * @param checkHourMinSec 是否比较时分秒
     * @return
     */
    public boolean gtOrEqual(Date date1, Date date2, boolean checkHourMinSec) {

        if (date1 == null && date2 == null) {
            return true;
        }

        if (date1 == null) {
            return false;
        }

        if (date2 == null) {
            return true;
        }

        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        // compareTo >= 0 means equal or later after the truncation above, e.g. 10:00:00.900
        // against 10:00:00.100 is true.
        return dateTime1.compareTo(dateTime2) >= 0;
    }


    /**
     * 小于等于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean ltOrEqual(Integer value1, Integer value2) {
        if (value1 == null) {
            value1 = 0;
        }
        if (value2 == null) {
            value2 = 0;
        }
        return value1.compareTo(value2) <= 0;
    }


    /**
     * 小于等于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean ltOrEqual(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) <= 0;
    }


    /**
     * 小于等于
     *
     * @param value1
     * @param value2
     * @return
     */
    public boolean ltOrEqual(Calendar value1, Calendar value2) {
        return value1.compareTo(value2) <= 0;
    }


    /**
     * <=（到秒）
     *
     * @param date1
     * @param date2
     * @return
     */
    public boolean ltOrEqual(Date date1, Date date2) {
        // Null ranks as the earliest value, so a null first date is always less-or-equal and a
        // null second date makes a real first date false.
        if (date1 == null && date2 == null) {
            return true;
        }

        if (date1 == null) {
            return true;
        }

        if (date2 == null) {
            return false;
        }

        return ltOrEqual(date1, date2, true);
    }

    /**
     * 小于等于
     *
     * @param date1
     * @param date2
     * @param checkHourMinSec 是否比较时分秒
     * @return
     */
    public boolean ltOrEqual(Date date1, Date date2, boolean checkHourMinSec) {

        if (date1 == null && date2 == null) {
            return true;
        }

        if (date1 == null) {
            return true;
        }

        if (date2 == null) {
            return false;
        }

        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        // Equal or earlier after the truncation above.
        return dateTime1.compareTo(dateTime2) <= 0;
    }

    @NotNull
    public Boolean[] getBooleanArray(Object obj) {
        // A Boolean[] is handed back as is, not copied, so changes to the result show in the
        // argument.
        if (obj instanceof Boolean[]) {
            return (Boolean[]) obj;
        }

        if (obj instanceof boolean[]) {
            int length = ((boolean[]) obj).length;
            List<Boolean> booleanList = Lists.newArrayListWithExpectedSize(length);
            // Each primitive is boxed in order, so the result has the same length as the input.
            for (boolean bo : ((boolean[]) obj)) {
                booleanList.add(bo);
            }
            return booleanList.toArray(new Boolean[0]);
        }

        if (obj instanceof String[]) {
            int length = ((String[]) obj).length;
            List<Boolean> booleanList = Lists.newArrayListWithExpectedSize(length);
            for (String bo : ((String[]) obj)) {
                // Only "1" or "true" in any letter case become true; everything else, including
                // null, "0", "yes" and " true", becomes false.
                if ("1".equals(bo) || "true".equalsIgnoreCase(bo)) {
                    booleanList.add(true);
                } else {
                    booleanList.add(false);
                }
            }
            return booleanList.toArray(new Boolean[0]);
        }

        // Any other type, null included, yields an empty array rather than null, in line with the
        // NotNull annotation.
        return new Boolean[]{};
    }

    @NotNull
    public Integer[] getIntArray(Object obj) {
        if (obj instanceof Integer[]) {
            return (Integer[]) obj;
        }

        if (obj instanceof BigDecimal[]) {
            int length = ((BigDecimal[]) obj).length;
            List<Integer> integerList = Lists.newArrayListWithExpectedSize(length);
            for (BigDecimal b : ((BigDecimal[]) obj)) {
                // intValue drops the fraction toward zero, e.g. 3.9 gives 3 and -3.9 gives -3;
                // values beyond int range keep only the low 32 bits, and a null element throws
                // NullPointerException.
                integerList.add(b.intValue());
            }
            return integerList.toArray(new Integer[0]);
        }

        if (obj instanceof String[]) {
            int length = ((String[]) obj).length;
            List<Integer> integerList = Lists.newArrayListWithExpectedSize(length);
            for (String numStr : ((String[]) obj)) {
                // isNumeric accepts digits only, so "-5", "1.5", "" and null all become 0; a digit
                // string too long for int, such as "99999999999", passes this check and then
                // Integer.parseInt throws NumberFormatException.
                if (StringUtils.isNumeric(numStr)) {
                    integerList.add(Integer.parseInt(numStr));
                } else {
                    integerList.add(0);
                }
            }
            return integerList.toArray(new Integer[0]);
        }

        // Unsupported types and null give an empty array.
        return new Integer[]{};
    }


    @NotNull
    public Date[] getDateArray(Object obj) {
        if (obj instanceof Date[]) {
            return (Date[]) obj;
        }

        if (obj instanceof String[]) {
            int length = ((String[]) obj).length;
            List<Date> dateList = Lists.newArrayListWithExpectedSize(length);
            for (String dateStr : ((String[]) obj)) {
                // Unparseable strings come back from parseDate as null, so the output keeps one
                // entry per input string and its positions line up with the input.
                dateList.add(parseDate(dateStr));
            }
            return dateList.toArray(new Date[0]);
        }

        return new Date[]{};
    }

    public Date parseDate(String dateStr) {
        Date date = null;
        try {
            // A ParseException is logged with the offending string and swallowed, so the method
            // returns null instead of throwing.
            date = HRDateTimeUtils.parseDateLocal(dateStr);
        } catch (ParseException ex) {
            log.error("parse date error, dateStr = {}", dateStr, ex);
        }
        return date;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy; with no instance fields the copy behaves the same
            // as the original.
            return super.clone();
        } catch (final CloneNotSupportedException ex) {
            throw new InternalError("Can't clone CloneInstance", ex);
        }
    }
}
