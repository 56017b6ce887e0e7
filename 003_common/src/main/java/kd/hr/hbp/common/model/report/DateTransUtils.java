/*
 * Turns a Date into the labels and stored values used when data is split by year, quarter, month
 * or day, and turns stored values back into labels. A SplitDateTypeEnum key picks a branch:
 * transferDate gives display text, transferDateToDbVal gives the value to store, either an Integer
 * or a dashed string, and dateDbValFormat rebuilds display text from that stored value read back
 * as a String. SN_ types give the short form, and FN_ types give the full form built by the
 * getFull* helpers through enum lookups and a localized year pattern. Parts are computed in the
 * given time zone, and an unknown type yields null.
 */
package kd.hr.hbp.common.model.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 日期转换工具类
 */
public class DateTransUtils {

  /**
   * Patterns passed to HRDateTimeUtils.format; toQuarter's switch expects the two-digit month text
   * that the MM pattern produces.
   */
  private static final String YYYY = "yyyy";
  private static final String MM = "MM";
  private static final String YYYY_MM = "yyyy-MM";
  private static final String DD = "dd";
  private static final String MM_DD = "MM-dd";
  private static final String YYYY_MM_DD = "yyyy-MM-dd";

  /**
   * Prefix put in front of a bare quarter number read back from storage, so a stored 2 becomes
   * "Q2" before display or the full-name lookup.
   */
  private static final String QUARTER_KET_PREFIX = "Q";

  /**
   * The six split types for which getAllDate has a branch with a fixed value list; every other
   * type gets an empty list there. This is a public, mutable HashSet.
   */
  public static final Set<String> QUICK_SHOW_ALL_VALUE_SPLIT_TYPE = Sets.newHashSet(
      // 拆分-季度(非完整)
      SplitDateTypeEnum.SN_QUARTER.getKey(),
      // 拆分-季度(完整)
      SplitDateTypeEnum.FN_QUARTER.getKey(),
      // 拆分-月度(非完整)
      SplitDateTypeEnum.SN_MONTH.getKey(),
      // 拆分-月度(完整)
      SplitDateTypeEnum.FN_MONTH.getKey(),
      // 拆分-日期(非完整)
      SplitDateTypeEnum.SN_DAY.getKey(),
      // 拆分-日期(完整)
      SplitDateTypeEnum.FN_DAY.getKey()
  );

  /**
   * 获取所有季度、月度、日期
   *
   * @param type 拆分类型
   * @return 全量数据
   */
  public static List<String> getAllDate(String type) {

    // Each enum gets true for the SN_ variant and false for the FN_ one; the year and combined
    // types have no branch.
    if (SplitDateTypeEnum.SN_QUARTER.getKey().equals(type)) {
      return QuarterTypeEnum.getAllEnumData(true);
    } else if (SplitDateTypeEnum.FN_QUARTER.getKey().equals(type)) {
      return QuarterTypeEnum.getAllEnumData(false);
    } else if (SplitDateTypeEnum.SN_MONTH.getKey().equals(type)) {
      return MonthTypeEnum.getAllEnumData(true);
    } else if (SplitDateTypeEnum.FN_MONTH.getKey().equals(type)) {
      return MonthTypeEnum.getAllEnumData(false);
    } else if (SplitDateTypeEnum.SN_DAY.getKey().equals(type)) {
      return DayTypeEnum.getAllEnumData(true);
    } else if (SplitDateTypeEnum.FN_DAY.getKey().equals(type)) {
      return DayTypeEnum.getAllEnumData(false);
    }

    // An unlisted or null type gets a new, empty, mutable list rather than null.
    return Lists.newArrayListWithExpectedSize(0);
  }

  /**
   * 转换日期
   *
   * @param date     待转换的日期
   * @param type     转换类型
   * @param timeZone 登录用户时区
   * @return 转换后的日期（类型为String）
   */
  public static String transferDate(Date date, String type, TimeZone timeZone) {
    // A null date or an empty type returns null before any branch is tried.
    if (date == null || HRStringUtils.isEmpty(type)) {
      return null;
    }

    if (SplitDateTypeEnum.SN_YEAR.getKey().equals(type)) {
      return toYear(date, timeZone);
    } else if (SplitDateTypeEnum.FN_YEAR.getKey().equals(type)) {
      return toFullYear(date, timeZone);
    } else if (SplitDateTypeEnum.SN_QUARTER.getKey().equals(type)) {
      return toQuarter(date, timeZone);
    } else if (SplitDateTypeEnum.FN_QUARTER.getKey().equals(type)) {
      return toFullQuarter(date, timeZone);
    } else if (SplitDateTypeEnum.SN_YEAR_QUARTER.getKey().equals(type)) {
      return toYearQuarter(date, timeZone);
    } else if (SplitDateTypeEnum.FN_YEAR_QUARTER.getKey().equals(type)) {
      return toFullYearQuarter(date, timeZone);
    } else if (SplitDateTypeEnum.SN_MONTH.getKey().equals(type)) {
      return toMonth(date, timeZone);
    } else if (SplitDateTypeEnum.FN_MONTH.getKey().equals(type)) {
      return toFullMonth(date, timeZone);
    } else if (SplitDateTypeEnum.SN_YEAR_MONTH.getKey().equals(type)) {
      return toYearMonth(date, timeZone);
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH.getKey().equals(type)) {
      return toFullYearMonth(date, timeZone);
    } else if (SplitDateTypeEnum.SN_DAY.getKey().equals(type)) {
      return toDay(date, timeZone);
    } else if (SplitDateTypeEnum.FN_DAY.getKey().equals(type)) {
      return toFullDay(date, timeZone);
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH_DAY.getKey().equals(type)) {
      return toFullYearMonthDay(date, timeZone);
    }

    // Any type without a branch returns null, the same as missing input.
    return null;
  }

  /**
   * 转换日期
   *
   * @param date     待转换的日期
   * @param type     转换类型
   * @param timeZone 登录用户时区
   * @return 转换后的日期（类型为数据库存值）
   */
  public static Object transferDateToDbVal(Date date, String type, TimeZone timeZone) {
    if (null == date || HRStringUtils.isEmpty(type)) {
      return null;
    }
    // Year, quarter, month and day below are read in the user's time zone, as the formatters do.
    Calendar calendar = Calendar.getInstance(timeZone);
    calendar.setTime(date);
    // Both year types store the plain Integer year; the FN_ wording is added only when displayed.
    if (SplitDateTypeEnum.SN_YEAR.getKey().equals(type)) {
      return calendar.get(Calendar.YEAR);
    } else if (SplitDateTypeEnum.FN_YEAR.getKey().equals(type)) {
      return calendar.get(Calendar.YEAR);
    } else if (SplitDateTypeEnum.SN_QUARTER.getKey().equals(type)) {
      return getQuarter(calendar);
    } else if (SplitDateTypeEnum.FN_QUARTER.getKey().equals(type)) {
      return getQuarter(calendar);
    } else if (SplitDateTypeEnum.SN_YEAR_QUARTER.getKey().equals(type)) {
      // Combined year-quarter is stored as a string of year, dash and the bare quarter number, so
      // an August date gives its year followed by "-3".
      return calendar.get(Calendar.YEAR) + "-" + getQuarter(calendar);
    } else if (SplitDateTypeEnum.FN_YEAR_QUARTER.getKey().equals(type)) {
      return calendar.get(Calendar.YEAR) + "-" + getQuarter(calendar);
    } else if (SplitDateTypeEnum.SN_MONTH.getKey().equals(type)) {
      // Calendar.MONTH counts from 0, so August (7) is stored as 8, with no zero padding;
      // dateDbValFormat pads it back to "08".
      return calendar.get(Calendar.MONTH) + 1;
    } else if (SplitDateTypeEnum.FN_MONTH.getKey().equals(type)) {
      return calendar.get(Calendar.MONTH) + 1;
    } else if (SplitDateTypeEnum.SN_YEAR_MONTH.getKey().equals(type)) {
      // Year-month and year-month-day are stored as their formatted "yyyy-MM" and "yyyy-MM-dd"
      // strings, the same for SN_ and FN_.
      return toYearMonth(date, timeZone);
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH.getKey().equals(type)) {
      return toYearMonth(date, timeZone);
    } else if (SplitDateTypeEnum.SN_DAY.getKey().equals(type)) {
      // Day of month is stored unpadded, so the fifth is stored as 5.
      return calendar.get(Calendar.DAY_OF_MONTH);
    } else if (SplitDateTypeEnum.FN_DAY.getKey().equals(type)) {
      return calendar.get(Calendar.DAY_OF_MONTH);
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH_DAY.getKey().equals(type)) {
      return toYearMonthDay(date, timeZone);
    }
    return null;
  }

  /**
   * 日期数据库取值转前端展示
   *
   * @param dateObj 数据库存值
   * @param type    转换类型
   * @return 展示值
   */
  public static Object dateDbValFormat(String dateObj, String type) {
    // The stored value arrives as text, and the literal text "null" is treated like a missing
    // value, so it never reaches parseInt below.
    if (Objects.isNull(dateObj) || HRStringUtils.isEmpty(type) || "null".equals(dateObj)) {
      return null;
    }
    if (SplitDateTypeEnum.SN_YEAR.getKey().equals(type)) {
      return dateObj;
    } else if (SplitDateTypeEnum.FN_YEAR.getKey().equals(type)) {
      return getFullYear(dateObj);
    } else if (SplitDateTypeEnum.SN_QUARTER.getKey().equals(type)) {
      // A stored quarter 2 becomes "Q2"; the full form passes that prefixed key to QuarterTypeEnum
      // through getFullQuarter.
      return QUARTER_KET_PREFIX + dateObj;
    } else if (SplitDateTypeEnum.FN_QUARTER.getKey().equals(type)) {
      return getFullQuarter(QUARTER_KET_PREFIX + dateObj);
    } else if (SplitDateTypeEnum.SN_YEAR_QUARTER.getKey().equals(type)) {
      // Turns "yyyy-2" into "yyyy-Q2" by inserting the prefix after the dash.
      return dateObj.replace("-", "-" + QUARTER_KET_PREFIX);
    } else if (SplitDateTypeEnum.FN_YEAR_QUARTER.getKey().equals(type)) {
      // Expects "year-quarter"; without a dash split[1] does not exist and an
      // ArrayIndexOutOfBoundsException is thrown.
      String[] split = dateObj.split("-");
      return getFullYear(split[0]) + getFullQuarter(QUARTER_KET_PREFIX + split[1]);
    } else if (SplitDateTypeEnum.SN_MONTH.getKey().equals(type)) {
      // The month was stored unpadded, so 5 is shown as "05" while 12 is returned as it is;
      // non-numeric text throws NumberFormatException.
      int month = Integer.parseInt(dateObj);
      if (month < 10) {
        return "0" + dateObj;
      }
      return dateObj;
    } else if (SplitDateTypeEnum.FN_MONTH.getKey().equals(type)) {
      // Padding first makes the key match the two-digit form that toMonth gives, before the
      // MonthTypeEnum lookup.
      int month = Integer.parseInt(dateObj);
      if (month < 10) {
        dateObj = "0" + dateObj;
      }
      return getFullMonth(dateObj);
    } else if (SplitDateTypeEnum.SN_YEAR_MONTH.getKey().equals(type)) {
      return dateObj;
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH.getKey().equals(type)) {
      // The month part of a stored "yyyy-MM" is already two digits, so it needs no padding before
      // getFullMonth.
      String[] split = dateObj.split("-");
      return getFullYear(split[0]) + getFullMonth(split[1]);
    } else if (SplitDateTypeEnum.SN_DAY.getKey().equals(type)) {
      // Same padding as the month case, so 7 becomes "07".
      int day = Integer.parseInt(dateObj);
      if (day < 10) {
        return "0" + dateObj;
      }
      return dateObj;
    } else if (SplitDateTypeEnum.FN_DAY.getKey().equals(type)) {
      int day = Integer.parseInt(dateObj);
      if (day < 10) {
        dateObj = "0" + dateObj;
      }
      return getFullDay(dateObj);
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH_DAY.getKey().equals(type)) {
      return dateObj;
    }

    return null;
  }


  /**
   * 转换日期
   *
   * @param key  待转换的日期字符
   * @param type 转换类型
   * @return 转换后的日期（类型为String）
   */
  public static String transferKey(String key, String type) {
    // Maps a key already in short form to its display text. Only the full year, quarter, month and
    // day types change it, and the other types return the key unchanged.
    if (HRStringUtils.isEmpty(key) || HRStringUtils.isEmpty(type)) {
      return null;
    }
    if (SplitDateTypeEnum.SN_YEAR.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.FN_YEAR.getKey().equals(type)) {
      // Applies the same localized year pattern as getFullYear, written inline here.
      return MessageFormat.format(ResManager.loadKDString("{0}年", "DateTransUtils_01", "hrmp-hbp-common"), key);
    } else if (SplitDateTypeEnum.SN_QUARTER.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.FN_QUARTER.getKey().equals(type)) {
      return QuarterTypeEnum.getEnum(key);
    } else if (SplitDateTypeEnum.SN_YEAR_QUARTER.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.FN_YEAR_QUARTER.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.SN_MONTH.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.FN_MONTH.getKey().equals(type)) {
      return MonthTypeEnum.getEnum(key);
    } else if (SplitDateTypeEnum.SN_YEAR_MONTH.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.SN_DAY.getKey().equals(type)) {
      return key;
    } else if (SplitDateTypeEnum.FN_DAY.getKey().equals(type)) {
      return DayTypeEnum.getEnum(key);
    } else if (SplitDateTypeEnum.FN_YEAR_MONTH_DAY.getKey().equals(type)) {
      return key;
    }

    return null;
  }

  // ==============================年===========================================

  /**
   * 转为年
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 年（非完整格式）
   */
  public static String toYear(Date date, TimeZone timeZone) {
    if (date == null) {
      return null;
    }
    return HRDateTimeUtils.format(date, YYYY, timeZone);
  }

  /**
   * 转换为年（完整）
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 年（完整格式）
   */
  public static String toFullYear(Date date, TimeZone timeZone) {
    // A null date gives a null year, which getFullYear passes through as null.
    String year = toYear(date, timeZone);
    return getFullYear(year);
  }

  /**
   * Inserts the year text into the localized "{0}" year pattern loaded through ResManager; null or
   * empty input gives null.
   */
  public static String getFullYear(String year) {
    if (HRStringUtils.isEmpty(year)) {
      return null;
    }
    return MessageFormat.format(ResManager.loadKDString("{0}年", "DateTransUtils_01", "hrmp-hbp-common"), year);
  }

  // ==============================月===========================================

  /**
   * 转换为月
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 月（非完整格式）
   */
  public static String toMonth(Date date, TimeZone timeZone) {
    if (date == null) {
      return null;
    }
    return HRDateTimeUtils.format(date, MM, timeZone);
  }

  /**
   * 转换为月（完整）
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 月（完整格式）
   */
  public static String toFullMonth(Date date, TimeZone timeZone) {
    String month = toMonth(date, timeZone);
    return getFullMonth(month);
  }

  /**
   * Looks up the full month label for a two-digit key such as "05"; empty input gives null without
   * calling the enum.
   */
  public static String getFullMonth(String month) {
    if (HRStringUtils.isEmpty(month)) {
      return null;
    }
    return MonthTypeEnum.getEnum(month);
  }

  // ==============================季度===========================================

  /**
   * 转换为季度
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 季度（非完整格式）
   * @desc 极端示例：01-01期望是Q1、1999-03-31期望是Q1、1999-04-01期望是Q2、1999-10-01期望是Q4、1999-12-31期望是Q4，其他情况本质上是对月份求对应关系
   */
  public static String toQuarter(Date date, TimeZone timeZone) {
    // Derives the quarter from the two-digit month text, so it follows the same time zone as the
    // month; a null date gives null.
    String month = toMonth(date, timeZone);

    if (month == null || HRStringUtils.isEmpty(month)) {
      return null;
    }
    QuarterTypeEnum quarter;
    switch (month) {
      case "03": // 3月
      case "02": // 2月
      case "01": // 1月
        quarter = QuarterTypeEnum.Q1;
        break;
      case "06": // 6月
      case "05": // 5月
      case "04": // 4月
        quarter = QuarterTypeEnum.Q2;
        break;
      case "09": // 9月
      case "08": // 8月
      case "07": // 7月
        quarter = QuarterTypeEnum.Q3;
        break;
      case "12": // 12月
      case "11": // 11月
      case "10": // 10月
        quarter = QuarterTypeEnum.Q4;
        break;
      // Any text outside "01" to "12" gives null instead of a quarter.
      default:
        return null;
    }
    return quarter.getValue();
  }

  /**
   * Numeric counterpart of toQuarter, used for stored values. Calendar.MONTH is zero-based, so
   * August is 7, becomes 8 and falls in the third range, giving 3. The calendar's own time zone
   * decides the month.
   */
  public static int getQuarter(Calendar calendar) {
    int month = calendar.get(Calendar.MONTH) + 1;
    int quarter;
    if (month <= 3) {
      quarter = 1;
    } else if (month <= 6) {
      quarter = 2;
    } else if (month <= 9) {
      quarter = 3;
    } else {
      quarter = 4;
    }
    return quarter;
  }

  /**
   * 转换为季度（完整）
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 季度（完整格式）
   */
  public static String toFullQuarter(Date date, TimeZone timeZone) {
    String quarter = toQuarter(date, timeZone);
    return getFullQuarter(quarter);
  }

  /**
   * Passes a quarter key to QuarterTypeEnum.getEnum; empty input gives null.
   */
  public static String getFullQuarter(String quarter) {
    if (HRStringUtils.isEmpty(quarter)) {
      return null;
    }
    return QuarterTypeEnum.getEnum(quarter);
  }

  // ==============================年月===========================================

  /**
   * 转换为年月
   *
   * @param date
   * @param timeZone
   * @return
   */
  public static String toYearMonth(Date date, TimeZone timeZone) {
    if (date == null) {
      return null;
    }
    return HRDateTimeUtils.format(date, YYYY_MM, timeZone);
  }

  /**
   * 转换为年月（完整）
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 年月（完整格式）
   */
  public static String toFullYearMonth(Date date, TimeZone timeZone) {
    // Joins the full year and full month with no separator; if either part is missing, the whole
    // result is null.
    String year = toFullYear(date, timeZone);
    String month = toFullMonth(date, timeZone);
    if (HRStringUtils.isEmpty(year) || HRStringUtils.isEmpty(month)) {
      return null;
    }
    return year + month;
  }

  /**
   * 转换为年季度
   *
   * @param date
   * @param timeZone
   * @return
   */
  public static String toYearQuarter(Date date, TimeZone timeZone) {
    // Short form joins year and quarter with a dash, the same layout transferDateToDbVal stores,
    // but with the quarter as returned by QuarterTypeEnum.getValue.
    String year = toYear(date, timeZone);
    String quarter = toQuarter(date, timeZone);
    if (HRStringUtils.isEmpty(year) || HRStringUtils.isEmpty(quarter)) {
      return null;
    }
    return year + "-" + quarter;
  }

  /**
   * 转换为年季度（完整）
   *
   * @param date
   * @param timeZone
   * @return
   */
  public static String toFullYearQuarter(Date date, TimeZone timeZone) {
    // The full form joins the two full labels with no separator.
    String year = toFullYear(date, timeZone);
    String quarter = toFullQuarter(date, timeZone);
    if (HRStringUtils.isEmpty(year) || HRStringUtils.isEmpty(quarter)) {
      return null;
    }
    return year + quarter;
  }

  // ==============================日===========================================

  /**
   * 转换为日
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 日（非完整格式）
   */
  public static String toDay(Date date, TimeZone timeZone) {
    if (date == null) {
      return null;
    }
    return HRDateTimeUtils.format(date, DD, timeZone);
  }

  /**
   * 转换为日（完整）
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 日（完整格式）
   */
  public static String toFullDay(Date date, TimeZone timeZone) {
    String day = toDay(date, timeZone);
    return getFullDay(day);
  }

  /**
   * Looks up the full day label for a two-digit day key; empty input gives null.
   */
  public static String getFullDay(String day) {
    if (HRStringUtils.isEmpty(day)) {
      return null;
    }
    return DayTypeEnum.getEnum(day);
  }

  // ==============================月日===========================================

  /**
   * 转换为月日
   *
   * @param date
   * @param timeZone
   * @return
   */
  public static String toMonthDay(Date date, TimeZone timeZone) {
    // Formats as a two-digit month, a dash and a two-digit day; a null date gives null.
    if (date == null) {
      return null;
    }
    return HRDateTimeUtils.format(date, MM_DD, timeZone);
  }

  /**
   * 转换为月日（完整）
   *
   * @param date     待转换的日期
   * @param timeZone 登录用户时区
   * @return 月日（完整格式）
   */
  public static String toFullMonthDay(Date date, TimeZone timeZone) {
    // Null if either full label is missing; otherwise the month then the day, with no separator.
    String month = toFullMonth(date, timeZone);
    String day = toFullDay(date, timeZone);
    if (HRStringUtils.isEmpty(month) || HRStringUtils.isEmpty(day)) {
      return null;
    }
    return month + day;
  }

  // ==============================年月日===========================================

  /**
   * 转换为年月日
   *
   * @param date
   * @param timeZone
   * @return
   */
  public static String toYearMonthDay(Date date, TimeZone timeZone) {
    if (date == null) {
      return null;
    }
    // Also the stored value for FN_YEAR_MONTH_DAY in transferDateToDbVal, which dateDbValFormat
    // returns unchanged.
    return HRDateTimeUtils.format(date, YYYY_MM_DD, timeZone);
  }

  /**
   * 转换为年月日（完整）
   *
   * @param date
   * @param timeZone
   * @return
   */
  public static String toFullYearMonthDay(Date date, TimeZone timeZone) {
    // Built from three separate formats of the same date in the same time zone and joined with no
    // separators; any missing part makes the result null.
    String year = toFullYear(date, timeZone);
    String month = toFullMonth(date, timeZone);
    String day = toFullDay(date, timeZone);
    if (HRStringUtils.isEmpty(year) || HRStringUtils.isEmpty(month) || HRStringUtils.isEmpty(day)) {
      return null;
    }
    return year + month + day;
  }

}
