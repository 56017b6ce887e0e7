package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 拆分日期字段的过滤条件解析
 * Turns "split value of a date field = X" into a date range on the field itself, so that the
 * database can use the plain column. Only the types that carry the year are resolved (see
 * SplitDateTypeUtil.couldResolve): year, year-quarter, year-month and year-month-day.
 * The value may be the stored form ("2023", "2023-2", "2023-03", "2023-03-15") or the shown form
 * ("2023年", "2023-Q2", "2023年第2季度", "2023年03月"); only its numbers are read.
 */
public class SplitDateStrategyService {

    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    private SplitDateStrategyService() {
    }

    /**
     * @param splitDateType 拆分类型
     * @param property      字段别名，形如 field!splitType
     * @param value         拆分后的值
     * @return 字段上的日期区间条件 [start, end)
     */
    public static QFilter resolve(SplitDateTypeEnum splitDateType, String property, String value) {
        // Drops the split suffix: "field!splitType" filters on "field".
        String field = property.contains("!") ? property.substring(0, property.indexOf('!')) : property;
        if (HRStringUtils.isEmpty(value)) {
            // An empty value is read as no date, so the filter matches rows where the field is
            // null.
            return QFilter.isNull(field);
        }
        List<Integer> numbers = new ArrayList<>(3);
        Matcher matcher = NUMBER_PATTERN.matcher(value);
        // Collects every digit run in order, so "2023年第2季度" gives [2023, 2]; numbers beyond those
        // the type needs are ignored.
        while (matcher.find()) {
            numbers.add(Integer.valueOf(matcher.group()));
        }
        Calendar start = Calendar.getInstance();
        // Clears today's date and time, so the unset hour, minute and second are zero and the
        // start is midnight.
        start.clear();
        int unit;
        // Width of the range in units; only quarters use more than one.
        int amount = 1;
        switch (splitDateType) {
            case SN_YEAR:
            case FN_YEAR:
                checkNumbers(numbers, 1, value);
                start.set(numbers.get(0), Calendar.JANUARY, 1);
                unit = Calendar.YEAR;
                break;
            case SN_YEAR_QUARTER:
            case FN_YEAR_QUARTER:
                checkNumbers(numbers, 2, value);
                // Quarter q starts at month index (q-1)*3: Q2 gives 3, April. Out-of-range numbers
                // are not checked; the lenient Calendar rolls them over, so month 13 gives January
                // of the next year.
                start.set(numbers.get(0), (numbers.get(1) - 1) * 3, 1);
                unit = Calendar.MONTH;
                amount = 3;
                break;
            case SN_YEAR_MONTH:
            case FN_YEAR_MONTH:
                checkNumbers(numbers, 2, value);
                start.set(numbers.get(0), numbers.get(1) - 1, 1);
                unit = Calendar.MONTH;
                break;
            case FN_YEAR_MONTH_DAY:
                checkNumbers(numbers, 3, value);
                start.set(numbers.get(0), numbers.get(1) - 1, numbers.get(2));
                unit = Calendar.DAY_OF_MONTH;
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("拆分日期类型%s不支持转换为日期区间。",
                        "SplitDateStrategyService_0", "hrmp-hbp-business"), splitDateType.getKey()));
        }
        Date startDate = start.getTime();
        // The end is exclusive: "2023-Q2" gives [2023-04-01, 2023-07-01).
        start.add(unit, amount);
        Date endDate = start.getTime();
        return new QFilter(field, ">=", startDate).and(new QFilter(field, "<", endDate));
    }

    private static void checkNumbers(List<Integer> numbers, int count, String value) {
        // Fewer numbers than the type needs is an error; more are allowed.
        if (numbers.size() < count) {
            throw new KDBizException(String.format(ResManager.loadKDString("拆分日期值%s无法解析。",
                    "SplitDateStrategyService_1", "hrmp-hbp-business"), value));
        }
    }
}
