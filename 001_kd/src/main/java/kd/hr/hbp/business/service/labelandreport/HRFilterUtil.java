/*
 * Turns HR rule-engine conditions, supplied as JSON, into one kd QFilter for a query. Each public
 * entry point deserializes a RuleConditionInfo and builds a QFilter for each ConditionInfo through
 * condition2QFilter, which hands relative-date operators to date2QFilter. Each filter is passed
 * through encodeQFilter, turned into text and spliced into the condition expression in place of
 * its placeholder (T01, T02, ...). The combined text is parsed back with QFilter.of and walked by
 * decodeQFilter, which undoes the encoding and uses a per-call dateParamList, filled while filters
 * are built, to re-parse date values.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @description: HR规则条件转换成QFilter
 * @see kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo
 * @see ConditionInfo
 */
public class HRFilterUtil {

    /**
     * HR运算符与QFilter运算符对应map
     */
    private static final Map<String, String> operatorMap;

    /**
     * 日期运算符list
     */
    private static final List<String> dateList;

    static {
        // Maps rule operator values to QFilter operator text for the generic comparison at the end
        // of condition2QFilter; an operator with no entry reaches QFilter as a null operator
        // there.
        operatorMap = Maps.newHashMapWithExpectedSize(16);
        operatorMap.put(RuleOperatorEnum.LESS_THAN.getValue(), "<");
        operatorMap.put(RuleOperatorEnum.GREATER_THAN.getValue(), ">");
        operatorMap.put(RuleOperatorEnum.LESS_OR_EQUAL.getValue(), "<=");
        operatorMap.put(RuleOperatorEnum.GREATER_OR_EQUAL.getValue(), ">=");
        operatorMap.put(RuleOperatorEnum.EQUAL.getValue(), "=");
        operatorMap.put(RuleOperatorEnum.NOT_EQUAL.getValue(), "!=");


        operatorMap.put(RuleOperatorEnum.IS_NULL.getValue(), "is null");
        operatorMap.put(RuleOperatorEnum.IS_NOT_NULL.getValue(), "is not null");


        //默认等于
        operatorMap.put(RuleOperatorEnum.DEFAULT.getValue(), "=");

        // Membership here marks an operator as a relative-date operator: condition2QFilter sends
        // it to date2QFilter, which ignores the condition value and works only from today's date.
        dateList = Lists.newArrayListWithCapacity(20);
        dateList.add(RuleOperatorEnum.TODAY.getValue());
        dateList.add(RuleOperatorEnum.LESS_OR_EQUALS_TODAY.getValue());
        dateList.add(RuleOperatorEnum.GREATER_OR_EQUALS_TODAY.getValue());
        dateList.add(RuleOperatorEnum.YESTERDAY.getValue());
        dateList.add(RuleOperatorEnum.TOMORROW.getValue());
        dateList.add(RuleOperatorEnum.THIS_WEEK.getValue());
        dateList.add(RuleOperatorEnum.LAST_WEEK.getValue());
        dateList.add(RuleOperatorEnum.NEXT_WEEK.getValue());
        dateList.add(RuleOperatorEnum.THIS_MONTH.getValue());
        dateList.add(RuleOperatorEnum.LAST_MONTH.getValue());
        dateList.add(RuleOperatorEnum.NEXT_MONTH.getValue());
        dateList.add(RuleOperatorEnum.LAST3MONTH.getValue());
        dateList.add(RuleOperatorEnum.NEXT3MONTH.getValue());
        dateList.add(RuleOperatorEnum.THIS_QUARTER.getValue());
        dateList.add(RuleOperatorEnum.LAST_QUARTER.getValue());
        dateList.add(RuleOperatorEnum.NEXT_QUARTER.getValue());
        dateList.add(RuleOperatorEnum.THIS_YEAR.getValue());
        dateList.add(RuleOperatorEnum.LAST_YEAR.getValue());
        dateList.add(RuleOperatorEnum.NEXT_YEAR.getValue());
        dateList.add(RuleOperatorEnum.LAST1MONTH.getValue());
        dateList.add(RuleOperatorEnum.NEXT1MONTH.getValue());
        dateList.add(RuleOperatorEnum.LESS_TODAY.getValue());
        dateList.add(RuleOperatorEnum.GREATER_TODAY.getValue());
        dateList.add(RuleOperatorEnum.LAST3DAY.getValue());
        dateList.add(RuleOperatorEnum.LAST7DAY.getValue());
        dateList.add(RuleOperatorEnum.LAST15DAY.getValue());
        dateList.add(RuleOperatorEnum.LAST60DAY.getValue());
        dateList.add(RuleOperatorEnum.THIS_MONTH_TO_DAY.getValue());
        dateList.add(RuleOperatorEnum.THIS_YEAR_TO_DAY.getValue());
    }

    /**
     * param是否是基础资料字段
     * @param paramType 参数类型
     */
    private static boolean isBaseData(String paramType) {
        // True only for dynamic-object (base data) params; those params are then rewritten to
        // filter on the parent object's id.
        return ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramType);
    }

    /**
     * 获取基础资料上一级key
     */
    private static String removeBaseDataKey(String param) {
        // Drops the last dotted segment, e.g. "org.name" becomes "org", and callers append ".id";
        // a param without a dot makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        return param.substring(0, param.lastIndexOf("."));
    }

    /**
     * 把HR规则条件转换成QFilter
     * @param conditionInfo HR规则条件
     * @param queryFieldBos 别名对应信息
     */
    @ExcludeFromJacocoGeneratedReport
    private static QFilter condition2QFilter(ConditionInfo conditionInfo, List<QueryFieldCommonBo> queryFieldBos, List<String> dateParamList) {
        // Param, operator and value come straight from the condition; the value stays text until a
        // branch below converts it by value data type.
        String param = conditionInfo.getParam();
        String opt = conditionInfo.getOperators();
        String value = conditionInfo.getValue();
        String paramType = conditionInfo.getParamType();
        //兼容布尔类型
        if (ParamTypeEnum.BOOLEAN.getValue().equals(conditionInfo.getValueDataType()) && "true".equals(value)) {
            // Boolean values are compared as 1 and 0, so "true" and "false" text is rewritten
            // before any operator branch uses it.
            value = "1";
        }
        if (ParamTypeEnum.BOOLEAN.getValue().equals(conditionInfo.getValueDataType()) && "false".equals(value)) {
            value = "0";
        }
        //设置别名
        for (QueryFieldCommonBo queryFieldCommonBo : queryFieldBos) {
            // Each entry is compared with the current param, so a later entry is matched against
            // an already aliased name; with no match the param stays unchanged.
            if (queryFieldCommonBo.getHRFilterParam().equals(param)) {
                param = queryFieldCommonBo.getFieldAlias();
            }
        }
        //日期类型
        if (dateList.contains(opt)) {
            // Recorded so decodeQFilter recognises this property after the filter text is
            // re-parsed.
            dateParamList.add(param);
            return date2QFilter(param, opt);
        }
        // Starts-with, ends-with and contains become like patterns with % on the open side; the
        // value is inserted as is, so % or _ inside it keep their like meaning.
        if (RuleOperatorEnum.STARTS_WITH.getValue().equals(opt)) {
            return new QFilter(param, "like", value + "%");
        }
        if (RuleOperatorEnum.ENDS_WITH.getValue().equals(opt)) {
            return new QFilter(param, "like", "%" + value);
        }
        if (RuleOperatorEnum.IS_NULL.getValue().equals(opt)) {
            // For base data, empty means either the chosen field or the parent's id equals the
            // empty marker, e.g. "org.name" checks org.name and org.id.
            if (isBaseData(paramType)) {
                return new QFilter(param, "=", QEmptyValue.value).or(new QFilter(removeBaseDataKey(param) + ".id", "=", QEmptyValue.value));
            }
            return new QFilter(param, "=", QEmptyValue.value);
        }
        if (RuleOperatorEnum.IS_NOT_NULL.getValue().equals(opt)) {
            // Date fields only need is not null; other types must also differ from an empty string
            // and from a single space.
            if (ParamTypeEnum.DATE.getValue().equals(paramType)) {
                return new QFilter(param, "is not null", null);
            }
            return new QFilter(param, "is not null", null).and(new QFilter(param, "!=", "")).and(new QFilter(param, "!=", " "));
        }
        if (RuleOperatorEnum.CONTAINS.getValue().equals(opt)) {
            return new QFilter(param, "like", "%" + value + "%");
        }
        if (RuleOperatorEnum.NOT_CONTAINS.getValue().equals(opt)) {
            // For base data the result also keeps rows whose field equals the empty marker.
            if (isBaseData(paramType)) {
                return new QFilter(param, "not like", "%" + value + "%").or(new QFilter(param, "=", QEmptyValue.value));
            }
            return new QFilter(param, "not like", "%" + value + "%");
        }
        if (RuleOperatorEnum.IN.getValue().equals(opt)) {
            //key和基础资料的id合并
            if (isBaseData(paramType)) {
                // In-lists on base data compare ids of the parent object rather than the chosen
                // field.
                param = removeBaseDataKey(param) + ".id";
            }
            if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getValueDataType())) {
                // The value is a comma list; for numbers each item becomes a Long, e.g. "3,5,8"
                // gives [3, 5, 8], and a non-integer item throws NumberFormatException; otherwise
                // items stay strings, spaces included.
                return new QFilter(param, "in", Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }
            return new QFilter(param, "in", value.split(","));
        }
        if (RuleOperatorEnum.NOT_IN.getValue().equals(opt)) {
            //key和基础资料的id合并
            if (isBaseData(paramType)) {
                param = removeBaseDataKey(param) + ".id";
            }
            if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getValueDataType())) {
                return new QFilter(param, "not in", Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }
            return new QFilter(param, "not in", value.split(","));
        }
        //key和基础资料的id合并
        if (isBaseData(paramType)) {
            // Remaining comparisons on base data also target the parent id, so the value is
            // expected to be an id.
            param = removeBaseDataKey(param) + ".id";
        }

        if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getValueDataType())) {
            // Numbers become BigDecimal, so "10.50" is compared numerically; text that is not a
            // number throws NumberFormatException.
            return new QFilter(param, operatorMap.get(opt), new BigDecimal(value));
        }

        if (ParamTypeEnum.DATE.getValue().equals(conditionInfo.getValueDataType())) {
            try {
                // The property is recorded before parsing; the value must be yyyy-MM-dd, and a
                // parse failure surfaces as a KDBizException with a localized message.
                dateParamList.add(param);
                return new QFilter(param, operatorMap.get(opt), HRDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
            } catch (ParseException e) {
                throw new KDBizException(ResManager.loadKDString("日期类型转换错误","HRFilterUtil_0",
                        "hrmp-hbp-business", new Object[0]));
            }
        }
        // Any other type is compared as the raw string with the mapped operator, DEFAULT mapping
        // to "=".
        return new QFilter(param, operatorMap.get(opt), value);
    }

    /**
     * 获取季度第一天
     */
    @ExcludeFromJacocoGeneratedReport
    private static LocalDate getQuarterFirstDay(int year, int quarter) {
        // Callers step from one below to two above the current quarter: 0 gives 1 Oct of the
        // previous year, 5 gives 1 Jan of next year, and any other value (6, from NEXT_QUARTER in
        // Q4) falls through to 1 Apr of next year.
        if (quarter == 0) {
            return LocalDate.of(year - 1, 10, 1);
        }
        if (quarter == 1) {
            return LocalDate.of(year, 1, 1);
        }
        if (quarter == 2) {
            return LocalDate.of(year, 4, 1);
        }
        if (quarter == 3) {
            return LocalDate.of(year, 7, 1);
        }
        if (quarter == 4) {
            return LocalDate.of(year, 10, 1);
        }
        if (quarter == 5) {
            return LocalDate.of(year + 1, 1, 1);
        }
        return LocalDate.of(year + 1, 4, 1);
    }

    /**
     * 根据LocalDate获取当天零点的Date
     */
    private static Date getStartTime(LocalDate date) {
        // Midnight at the start of the given day in the system time zone from KDDateUtils, used as
        // an inclusive lower bound.
        return Date.from(date.atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
    }

    /**
     * 根据LocalDate获取次日零点的Date
     */
    private static Date getNextDayStartTime(LocalDate date) {
        // Midnight starting the following day, so ranges use "<" against it and still cover the
        // whole given day.
        return Date.from(date.plusDays(1).atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
    }

    /**
     * 日期逻辑运算符转换为QFilter
     * @param param  参数
     * @param opt    运算符
     */
    @ExcludeFromJacocoGeneratedReport
    private static QFilter date2QFilter(String param, String opt) {
        // Every range is computed from the date at call time, so one condition yields different
        // filters on different days. dayOfWeek is ISO (Monday 1 to Sunday 7) and quarter is
        // ceil(month / 3), e.g. May gives ceil(1.67) = 2.
        LocalDate date = LocalDate.now();
        //星期
        int dayOfWeek = date.getDayOfWeek().getValue();
        //年
        int year = date.getYear();
        //季度
        int quarter = (int) Math.ceil(date.getMonthValue() / (double) 3);
        // Today's and tomorrow's midnights bound the day-based ranges; the two-sided ranges are
        // half-open, >= start and < end.
        Date startToDay = getStartTime(date);
        Date nextDayStartTime = getNextDayStartTime(date);
        // opt has already matched dateList, so it names one of the cases below; the default branch
        // returns null.
        switch (RuleOperatorEnum.getEnum(opt)) {
            case TODAY:
                return new QFilter(param, ">=", startToDay).and(new QFilter(param, "<", nextDayStartTime));
            case LESS_OR_EQUALS_TODAY:
                return new QFilter(param, "<", nextDayStartTime);
            case GREATER_OR_EQUALS_TODAY:
                return new QFilter(param, ">=", startToDay);
            case YESTERDAY:
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, -1)).and(new QFilter(param, "<", startToDay));
            case TOMORROW:
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, 1)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, 1)));
            case THIS_WEEK:
                // Monday to the following Monday: on a Wednesday (3) the start is today minus 2
                // days and the end is tomorrow plus 4, i.e. next Monday 00:00.
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, 1 - dayOfWeek)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, 7 - dayOfWeek)));
            case LAST_WEEK:
                // Previous Monday to this Monday: on a Wednesday the start is today minus 9 days
                // and the end is tomorrow minus 3.
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, -dayOfWeek - 6)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, -dayOfWeek)));
            case NEXT_WEEK:
                // Next Monday to the Monday after it: on a Wednesday the start is today plus 5
                // days and the end is tomorrow plus 11.
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, -dayOfWeek + 8)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, 14 - dayOfWeek)));
            case THIS_MONTH:
                return new QFilter(param, ">=", getStartTime(date.withDayOfMonth(1))).and(new QFilter(param, "<", getStartTime(date.plusMonths(1).withDayOfMonth(1))));
            case LAST_MONTH:
                return new QFilter(param, ">=", getStartTime(date.minusMonths(1).withDayOfMonth(1))).and(new QFilter(param, "<", getStartTime(date.withDayOfMonth(1))));
            case NEXT_MONTH:
                return new QFilter(param, ">=", getStartTime(date.plusMonths(1).withDayOfMonth(1))).and(new QFilter(param, "<", getStartTime(date.plusMonths(2).withDayOfMonth(1))));
            case LAST3MONTH:
                // Runs from the same day three months back through the end of today; LocalDate
                // clamps the day, so from 31 May the start is the last day of February.
                return new QFilter(param, ">=", getStartTime(date.minusMonths(3))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case NEXT3MONTH:
                return new QFilter(param, ">=", getStartTime(date)).and(new QFilter(param, "<", getNextDayStartTime(date.plusMonths(3))));
            case THIS_QUARTER:
                // Bounds come from getQuarterFirstDay; in the fourth quarter, quarter + 1 = 5
                // gives 1 Jan of next year as the end.
                return new QFilter(param, ">=", getStartTime(getQuarterFirstDay(year, quarter))).and(new QFilter(param, "<", getStartTime(getQuarterFirstDay(year, quarter + 1))));
            case LAST_QUARTER:
                // In the first quarter, quarter - 1 = 0 gives 1 Oct of the previous year as the
                // start.
                return new QFilter(param, ">=", getStartTime(getQuarterFirstDay(year, quarter - 1))).and(new QFilter(param, "<", getStartTime(getQuarterFirstDay(year, quarter))));
            case NEXT_QUARTER:
                // In the fourth quarter this asks for 5 and 6, i.e. 1 Jan to 1 Apr of next year.
                return new QFilter(param, ">=", getStartTime(getQuarterFirstDay(year, quarter + 1))).and(new QFilter(param, "<", getStartTime(getQuarterFirstDay(year, quarter + 2))));
            case THIS_YEAR:
                return new QFilter(param, ">=", getStartTime(date.withDayOfYear(1))).and(new QFilter(param, "<", getStartTime(date.plusYears(1).withDayOfYear(1))));
            case LAST_YEAR:
                return new QFilter(param, ">=", getStartTime(date.plusYears(-1).withDayOfYear(1))).and(new QFilter(param, "<", getStartTime(date.withDayOfYear(1))));
            case NEXT_YEAR:
                return new QFilter(param, ">=", getStartTime(date.plusYears(1).withDayOfYear(1))).and(new QFilter(param, "<", getStartTime(date.plusYears(2).withDayOfYear(1))));
            case LAST1MONTH:
                // Unlike LAST3MONTH, the range ends at today's midnight, so today is excluded;
                // NEXT1MONTH below starts at today's midnight and excludes the day one month
                // ahead.
                return new QFilter(param, ">=", getStartTime(date.minusMonths(1))).and(new QFilter(param, "<", getStartTime(date)));
            case NEXT1MONTH:
                return new QFilter(param, ">=", getStartTime(date)).and(new QFilter(param, "<", getStartTime(date.plusMonths(1))));
            case LESS_TODAY:
                return new QFilter(param, "<", getStartTime(date));
            case GREATER_TODAY:
                return new QFilter(param, ">=", getNextDayStartTime(date));
            case LAST3DAY:
                // The LASTnDAY ranges hold today plus the n prior days: on the 10th, LAST3DAY
                // spans the 7th 00:00 up to the 11th 00:00, four calendar days.
                return new QFilter(param, ">=", getStartTime(date.plusDays(-3))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case LAST7DAY:
                return new QFilter(param, ">=", getStartTime(date.plusDays(-7))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case LAST15DAY:
                return new QFilter(param, ">=", getStartTime(date.plusDays(-15))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case LAST60DAY:
                return new QFilter(param, ">=", getStartTime(date.plusDays(-60))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case THIS_MONTH_TO_DAY:
                // From the first of this month, or of this year below, through the end of today.
                return new QFilter(param, ">=", getStartTime(date.withDayOfMonth(1))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case THIS_YEAR_TO_DAY:
                return new QFilter(param, ">=", getStartTime(date.withDayOfYear(1))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            default:
                return null;
        }
    }

    /**
     * HR规则条件转换成QFilter
     * @param conditionJson HR规则条件json
     * @param queryFieldBoJson 别名对应信息
     */
    public static QFilter condition2QFilter4HRReport(String conditionJson, String queryFieldBoJson) {
        // The order of conditionList fixes the placeholder each condition fills.
        RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        // No conditions means no filter: callers get null rather than a match-all filter.
        if(CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        // Filled while converting the conditions of this call and read only by decodeQFilter at
        // the end.
        List<String> dateParamList = new ArrayList<>(conditionList.size());
        List<QueryFieldCommonBo> queryFieldBos = SerializationUtils.fromJsonStringToList(queryFieldBoJson, QueryFieldCommonBo.class);
        // The expression refers to conditions by placeholder and combines them; each placeholder
        // is replaced by its filter's encoded text.
        String expressStr = ruleConditionInfo.getConditionExpressStr();
        for (int i = 0 ; i < conditionList.size() ; i++) {
            QFilter qFilter = condition2QFilter(conditionList.get(i), queryFieldBos, dateParamList);
            // Encoding must precede toString so the text can be re-parsed by QFilter.of and
            // reversed by decodeQFilter.
            encodeQFilter(qFilter);
            String filterStr =qFilter.toString();
            // Placeholders are T plus a two-digit index from 1: i = 0 gives "T01", i = 9 gives
            // "T10", i = 11 gives "T12"; replace swaps every occurrence.
            String re = i < 9 ? "T0" + (i + 1) : "T" +(i + 1);
            expressStr = expressStr.replace(re, filterStr);
        }
        // The spliced text is parsed into one filter tree, which is then decoded in place using
        // the collected date properties.
        return decodeQFilter(QFilter.of(expressStr), dateParamList);
    }

    /**
     * HR规则条件转换成QFilter
     * @param conditionJson HR规则条件json
     * @param propKey key
     */
    public static QFilter condition2QFilter4IntelSearch(String conditionJson, String propKey) {
        // Same flow as condition2QFilter4HRReport, but every condition filters on propKey and no
        // alias list applies.
        RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        if(CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        // Overwrites the param of each deserialized condition before conversion.
        conditionList.forEach(conditionInfo -> conditionInfo.setParam(propKey));

        List<String> dateParamList = new ArrayList<>(conditionList.size());
        String expressStr = ruleConditionInfo.getConditionExpressStr();
        for (int i = 0 ; i < conditionList.size() ; i++) {
            QFilter qFilter = condition2QFilter(conditionList.get(i), Collections.emptyList(), dateParamList);
            encodeQFilter(qFilter);
            String filterStr =qFilter.toString();
            String re = i < 9 ? "T0" + (i + 1) : "T" +(i + 1);
            expressStr = expressStr.replace(re, filterStr);
        }
        return decodeQFilter(QFilter.of(expressStr), dateParamList);
    }


    /**
     * 编码qFilter的标签
     * @param qFilter 过滤器
     */
    private static void encodeQFilter(QFilter qFilter) {
        // Each "_" becomes "ENCODE_ENCODE" first and only then each "δ" becomes "__", so the
        // inserted "__" is not encoded again; "a_bδc" becomes "aENCODE_ENCODEb__c".
        String property = qFilter.getProperty();
        if (property.contains("_")) {
            property = property.replaceAll("_", "ENCODE_ENCODE");
        }
        if (property.contains("δ")) {
            property = property.replaceAll("δ", "__");
        }
        qFilter.__setProperty(property);
        // Only string values are touched: text containing the empty marker's string form gets
        // ComplexConstant.ENCODE_EMPTY instead, so after parsing it is not taken for the marker
        // itself.
        if (qFilter.getValue() instanceof String) {
            String value = qFilter.getValue().toString();
            if (value.contains(QEmptyValue.value.toString())) {
                qFilter.__setValue(value.replaceAll(QEmptyValue.value.toString(), ComplexConstant.ENCODE_EMPTY));
            }
        }
        // Nested filters joined by and/or get the same treatment recursively.
        List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
        if (!CollectionUtils.isEmpty(nestList)) {
            for (QFilter.QFilterNest qFilterNest : nestList) {
                encodeQFilter(qFilterNest.getFilter());
            }
        }
    }

    /**
     * 解码qFilter的标签
     * @param qFilter 过滤器
     */
    private static QFilter decodeQFilter(QFilter qFilter, List<String> dateParamList) {
        // Reverses encodeQFilter: "__" goes back to "δ" first, then "ENCODE_ENCODE" to "_", so
        // "aENCODE_ENCODEb__c" returns to "a_bδc"; a name without "_" needs no work since both
        // encodings contain one.
        String property = qFilter.getProperty();
        if (property.contains("_")) {
            property = property.replaceAll("__", "δ");
            property = property.replaceAll("ENCODE_ENCODE", "_");
        }
        qFilter.__setProperty(property);
        if (qFilter.getValue() instanceof String) {
            String value = qFilter.getValue().toString();
            // A value equal to the marker text becomes the QEmptyValue object again; a value
            // containing ENCODE_EMPTY gets the marker text back.
            if (value.equals(QEmptyValue.value.toString())) {
                //EMPTY直接设置为QEmptyValue.value
                qFilter.__setValue(QEmptyValue.value);
            } else if (value.contains(ComplexConstant.ENCODE_EMPTY)) {
                qFilter.__setValue(value.replaceAll(ComplexConstant.ENCODE_EMPTY, QEmptyValue.value.toString()));
            }
            // dateParamList holds names as condition2QFilter produced them, so the check runs on
            // the decoded property; the string read before any empty-marker change is parsed as
            // yyyy-MM-dd, and on failure the value set above stays.
            if (dateParamList.contains(property)) {
                try {
                    qFilter.__setValue(HRDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                } catch (ParseException ignore) {
                }
            }
        }
        // Nested filters are decoded recursively with the same date list.
        List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
        if (!CollectionUtils.isEmpty(nestList)) {
            for (QFilter.QFilterNest qFilterNest : nestList) {
                decodeQFilter(qFilterNest.getFilter(), dateParamList);
            }
        }
        // The instance passed in is returned, now modified in place.
        return qFilter;
    }
}
