/*
 * Computes length-of-service figures, in years, for HR persons. A combined figure is an adjustment
 * value, plus the fractional years from a start date to an end date, plus a historical figure.
 * That historical figure is read from earlier hrpi_perserlen records of the same person, found
 * through the personindexid shared by hrpi_person rows. Every year fraction comes from
 * calcYearsDiffNew, whose divisions use a rounding mode read from hpfs_devconfig through an
 * application cache. Other methods shift a date by a fraction of a year or give a social service
 * length measured up to today.
 */
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.model.PerserModel;

import org.apache.commons.lang3.StringUtils;

public class HRPerserlenHelper {

    private static final Log LOGGER = LogFactory.getLog(HRPerserlenHelper.class);
    /**
     * Helper for the hpfs_devconfig table, read only by getDevParamConfigByBusinessKey when the
     * cache has no entry for a key.
     */
    private static final HRBaseServiceHelper DEV_PARAM_CONFIG =
        new HRBaseServiceHelper("hpfs_devconfig");
    /**
     * Helper for hrpi_perserlen rows, whose comsercount and joincomdate values supply the
     * historical part of a combined figure.
     */
    private static final HRBaseServiceHelper perserlenHelper =
        new HRBaseServiceHelper("hrpi_perserlen");
    /**
     * Helper for hrpi_person rows, used to map a person id to its personindexid and back to every
     * person id sharing it.
     */
    private static final HRBaseServiceHelper personHelper =
        new HRBaseServiceHelper("hrpi_person");

    /**
     * 获取综合工龄
     * 
     * @param joincomDate 计算综工开始日期
     * @param adjustTime 调整时长
     * @param personId 人员id
     * @return
     */
    public static BigDecimal calcComsercount(final Date joincomDate, final BigDecimal adjustTime,
        final Long personId) {
        // The end date comes from the person's latest employee record, so this overload costs one
        // extra query before the calculation.
        final Date date = HRPerserlenHelper.getUseDate(personId);
        return HRPerserlenHelper.getCalcComsercount(joincomDate, adjustTime, personId, date);

    }

    /**
     * 获取综合工龄
     * 
     * @param joincomDate 计算综工开始日期
     * @param adjustTime 调整时长
     * @param personId 人员id
     * @param useDate 结束时间
     * @return
     */
    public static BigDecimal calcComsercount(final Date joincomDate, final BigDecimal adjustTime,
        final Long personId, final Date useDate) {
        return HRPerserlenHelper.getCalcComsercount(joincomDate, adjustTime, personId, useDate);

    }

    /**
     * adjustTime must not be null, since add is called on it directly. The result is adjustTime +
     * years(joincomDate→useDate) + the comsercount of the latest earlier record, for example 0.5 +
     * 2.3 + 4.0 = 6.8.
     */
    public static BigDecimal getCalcComsercount(final Date joincomDate, final BigDecimal adjustTime,
        final Long personId, final Date useDate) {
        // 调整时长加上综工开始日期到结束时间的年数
        final BigDecimal serviceLen = adjustTime.add(HRPerserlenHelper.calcYearsDiff(useDate, joincomDate));
        // A one-element list lets the single person reuse the batch history lookup, which writes
        // lastComserCount back into the model.
        final List<PerserModel> perserModelList = new ArrayList<>(2);
        final PerserModel perserModel = new PerserModel();
        perserModel.setPersonId(personId);
        perserModel.setJoincomDate(joincomDate);
        perserModelList.add(perserModel);
        LOGGER.info("==getCalcComsercount:{}==", perserModelList);
        HRPerserlenHelper.getHisComserCount(perserModelList);
        if (CollectionUtils.isEmpty(perserModelList)) {
            return serviceLen;
        }
        // The history step always sets a value when it finds records, but with no person rows it
        // leaves lastComserCount unset. That value may then be null here and adds nothing.
        final BigDecimal lastComserCount = perserModelList.get(0).getLastComserCount();
        return lastComserCount == null ? serviceLen : serviceLen.add(lastComserCount);

    }

    /**
     * Writes comserCount into each model in place and returns nothing. The caller must read the
     * results from the same list it passed in.
     */
    public static void getBatchCalcComsercount(final List<PerserModel> perserModelList) {
        if (CollectionUtils.isEmpty(perserModelList)) {
            return;
        }
        LOGGER.info("==getBatchCalcComsercount.size:{}==", perserModelList.size());
        // The history lookup runs only on complete models, but the loop below visits every model.
        // A model with a null adjustTime therefore counts no adjustment there.
        final List<PerserModel> filterPerserModelList =
            perserModelList.stream().filter(perserModel -> perserModel.getAdjustTime() != null
                && perserModel.getUseDate() != null && perserModel.getJoincomDate() != null
                && perserModel.getPersonId() != 0 && perserModel.getEmployeeId() != 0).collect(Collectors.toList());
        // Only the complete models get a lastComserCount from history here. Models dropped by the
        // filter keep whatever lastComserCount they carried in.
        HRPerserlenHelper.getHisComserCount(filterPerserModelList);
        for (final PerserModel perserModel : perserModelList) {
            perserModel.getPersonId();
            // calcYearsDiff returns zero when either date is null or useDate is before
            // joincomDate, so such a model ends up with only its adjustment and history.
            BigDecimal serviceLen = (perserModel.getAdjustTime() == null ? BigDecimal.ZERO : perserModel.getAdjustTime())
                .add(HRPerserlenHelper.calcYearsDiff(perserModel.getUseDate(), perserModel.getJoincomDate()));
            // add never returns null, so this branch does not apply in practice. A null adjustTime
            // counts as zero on the line above instead.
            if (serviceLen == null) {
                serviceLen = BigDecimal.ZERO;
            }
            // lastComserCount stays null when the history lookup returned early or the model's
            // joincomDate was null, and then counts as zero.
            BigDecimal lastComCount = perserModel.getLastComserCount();
            if (lastComCount == null) {
                lastComCount = BigDecimal.ZERO;
            }
            perserModel.setComserCount(serviceLen.add(lastComCount));
        }
    }

    /**
     * Returns the employee record's enddate only when its labor-relation status period id is 1020.
     * In every other case, including a null or zero personId, no record, or a null enddate, it
     * returns the current time.
     */
    public static Date getUseDate(final Long personId) {
        final DynamicObject personStatusDy = HRPerserlenHelper.getPersonLabrelstatus(personId);
        Date date = new Date();
        if (personStatusDy != null) {
            final DynamicObject laborrelstatusDy = personStatusDy.getDynamicObject("laborrelstatus");
            if (laborrelstatusDy != null) {
                // A missing status period gives 0, which never matches 1020 and leaves the date at
                // now.
                final long statusId = (laborrelstatusDy.getDynamicObject("labrelstatusprd") != null) ?
                    laborrelstatusDy.getLong("labrelstatusprd.id") : 0;
                if (statusId == 1020) {
                    date = personStatusDy.getDate("enddate");
                }
            }
        }
        if (date == null) {
            // 过滤条件数据为空时取当前时间
            date = new Date();
        }
        return date;
    }

    /**
     * Returns null for a null or zero id without querying. Otherwise it returns the single
     * current, active, latest hrpi_employee row for the person, with only laborrelstatus and
     * enddate loaded.
     */
    public static DynamicObject getPersonLabrelstatus(final Long personId) {
        if (personId == null || personId == 0) {
            return null;
        }
        final QFilter statusQFilter =
            new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
        final QFilter isLatestFilter = new QFilter("islatestrecord", "=", "1");
        final HRBaseServiceHelper empentrelHepler = new HRBaseServiceHelper("hrpi_employee");
        final QFilter filter =
            new QFilter("person.id", "=", personId).and(statusQFilter).and(isLatestFilter);
        return empentrelHepler.queryOne("laborrelstatus, enddate", filter);
    }

    /**
     * 计算两个日期的年数的综合（相差年份按日期比例计算，数值保留1位小数）
     */
    public static BigDecimal calcYearsDiff(final Date dateO, final Date dateT) {

        // Argument order is end date first, then start date. An end before the start, or any null,
        // logs an error and gives zero instead of a negative length.
        if (null == dateO || null == dateT || dateO.before(dateT)) {
            HRPerserlenHelper.LOGGER.error("date calculate failed , we will return zero");
            return BigDecimal.ZERO;
        }

        return HRPerserlenHelper.calcYearsDiffNew(dateO, dateT);
    }

    /**
     * Counts whole calendar years between the two years as 1 each, and the partial first and last
     * years as days over that year's length. Worked example with HALF_UP: start 2021-07-01, end
     * 2023-03-01. The first year is 183/365 = 0.5013…, the middle is 1, and the last is 59/365 =
     * 0.1616…. The sum is 1.663…, which rounds to 1.7.
     */
    public static BigDecimal calcYearsDiffNew(final Date endDate, final Date startDate) {
        if (endDate == null || startDate == null || endDate.before(startDate)) {
            return BigDecimal.ZERO;
        }
        // Both dates are converted to local dates in the server's default zone, so any time of day
        // is dropped before days are counted.
        final LocalDate localStartDate = startDate.toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate();
        final LocalDate localEndDate = endDate.toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate();
        final int startDateYear = localStartDate.getYear();
        final int endDateYear = localEndDate.getYear();
        if (endDateYear == startDateYear) {
            // For a same-year pair the days are divided by the length of the end date's year and
            // rounded straight to 1 decimal. For example, 2022-01-01 to 2022-07-01 is 181/365 =
            // 0.4958…, which gives 0.5 with HALF_UP.
            final long days = localStartDate.until(localEndDate, ChronoUnit.DAYS);
            return HRPerserlenHelper.getYearLen(localEndDate, days, 1);
        }

        // 起始日期计算
        final LocalDate startDateCurYearLastDate = LocalDate.of(startDateYear, 12, 31);
        // The count runs up to December 31 of the start year, exclusive of that day, so a start on
        // December 31 contributes 0.
        final long firstYearDiffDays = localStartDate.until(startDateCurYearLastDate, ChronoUnit.DAYS);
        // The partial years keep 16 decimals so that rounding happens only once, on the final sum.
        final BigDecimal startDateYearLen = HRPerserlenHelper.getYearLen(localStartDate, firstYearDiffDays, 16);
        // 中间年份计算, 最终置为1位小数
        final BigDecimal midYearNum = BigDecimal.valueOf(endDateYear - startDateYear - 1);
        // 结束日期计算
        final LocalDate endDateCurYearFirstDate = LocalDate.of(endDateYear, 1, 1);
        // Days are counted from January 1 of the end year, so an end on January 1 contributes 0.
        final long lastYearDiffDays = endDateCurYearFirstDate.until(localEndDate, ChronoUnit.DAYS);
        final BigDecimal endDateYearLen = HRPerserlenHelper.getYearLen(localEndDate, lastYearDiffDays, 16);

        return startDateYearLen.add(midYearNum).add(endDateYearLen).setScale(1,
            HRPerserlenHelper.getBusiYearRoundingMode());
    }

    /**
     * The divisor is 366 when the given date's year is a leap year and 365 otherwise. The rounding
     * mode is read from configuration on each call.
     */
    private static BigDecimal getYearLen(final LocalDate localDate, final long days, final int scale) {
        BigDecimal yearLen;
        if (localDate.isLeapYear()) {
            yearLen = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(366), scale,
                HRPerserlenHelper.getBusiYearRoundingMode());
        } else {
            yearLen = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), scale,
                HRPerserlenHelper.getBusiYearRoundingMode());
        }
        return yearLen;
    }

    /**
     * Multiplies precision by 12 and drops any fraction of a month via longValue. For example, 0.5
     * adds 6 months, 1.25 adds 15, and 0.1 gives 1.2, which adds only 1. The result is midnight of
     * the target day in the default zone.
     */
    public static Date getAddMonthDate(final Date date, final BigDecimal precision) {
        final BigDecimal month = BigDecimal.valueOf(12).multiply(precision);
        final LocalDate localDate = date.toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate();
        // plusMonths clamps to the last valid day, so Aug 31 plus 6 months gives Feb 28 or 29.
        LocalDate realLocalDate = localDate.plusMonths(month.longValue());
        return Date.from(realLocalDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 方法兼容特殊日期情况，如:2月29日、8月29日
     */
    public static Date getAddMonthDate(final Date baseDate, final Date startDate, final BigDecimal precision) {
        final BigDecimal month = BigDecimal.valueOf(12).multiply(precision);
        final LocalDate localDate = startDate.toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate realLocalDate = localDate.plusMonths(month.longValue());
        boolean lastDayOfMonth = HRPerserlenHelper.lastDayOfMonth(baseDate);
        if (lastDayOfMonth) {
            // 使用公式传入的日期为月末，则按月末处理（2月28日，加6个月，就要变成8月31日）
            LocalDate realLastDayOfMonth = realLocalDate.with(TemporalAdjusters.lastDayOfMonth());
            if (!realLastDayOfMonth.equals(realLocalDate)) {
                // 所加月后的月末与所加月后的当前日期不是同一天
                realLocalDate = realLastDayOfMonth;
            }
        } else {
            final LocalDate baseLocalDate = baseDate.toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate();
            // BigDecimal.equals compares scale as well as value. Only a precision of scale 1, such
            // as 0.5, takes this branch, and 0.50 does not.
            if (BigDecimal.valueOf(0.5).equals(precision)   // 加半年
                    && 8 == baseLocalDate.getMonthValue()   // 且为8月
                    && (29 == baseLocalDate.getDayOfMonth() || 30 == baseLocalDate.getDayOfMonth()) // 且为29号或30号
                    && 8 == realLocalDate.getMonthValue()) {// 且所加月后为8月
                // 需要保留基准日期的号数（基准日期为8月29日，所加月后为8月28日时，要变成8月29日）
                int year = realLocalDate.getYear();
                int monthValue = realLocalDate.getMonthValue();
                int dayOfMonth = baseLocalDate.getDayOfMonth();
                // Example: base Aug 29, start Feb 28, plus 6 months gives Aug 28, which is reset
                // to Aug 29. The target month is August, so days 29 and 30 always exist.
                realLocalDate = LocalDate.of(year, monthValue, dayOfMonth);
            }

        }
        return Date.from(realLocalDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * True when the date, taken in the default zone, falls on the last day of its month, for
     * example Feb 28 in a non-leap year or Apr 30.
     */
    private static boolean lastDayOfMonth(final Date date) {
        final LocalDate localDate = date.toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate();
        final LocalDate lastDayOfMonth = localDate.with(TemporalAdjusters.lastDayOfMonth());
        return lastDayOfMonth.equals(localDate);
    }

    public static RoundingMode getBusiYearRoundingMode() {
        // The configured businessvalue must be a RoundingMode constant name such as HALF_UP or
        // DOWN.
        final String roundingModeStr =
            HRPerserlenHelper.getDevParamConfigByBusinessKey("hspm_business_year_rounding_mode", "businessvalue");
        try {
            // An unknown name, including an empty string when no config row exists, throws
            // IllegalArgumentException and falls back to HALF_UP.
            return RoundingMode.valueOf(roundingModeStr);
        } catch (final IllegalArgumentException e) {
            HRPerserlenHelper.LOGGER.warn("", e);
            return RoundingMode.HALF_UP;
        }
    }

    /**
     * 表hpfs_devconfig中的业务键和业务值配了一套基础参数。
     * 取这套参数值可以通过该方法。
     *
     * @param businessKey 业务键，表hpfs_devconfig中的fbusinesskey
     * @param queryValue 获取值，可能是目标fbusinesskey对应的 businessvalue 或 largebusinessvalue_tag
     * @return
     */
    public static String getDevParamConfigByBusinessKey(final String businessKey, final String queryValue) {

        // Cache entries hold the whole config row serialized to Base64, keyed by businessKey, so
        // one entry serves both businessvalue and largebusinessvalue_tag.
        final IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        final String cache = ihrAppCache.get(businessKey, String.class);
        // A blank entry is treated as a miss and goes to the database.
        if (StringUtils.isNotBlank(cache)) {
            final DynamicObject cacheObject = (DynamicObject)SerializationUtils.deSerializeFromBase64(cache);
            if (cacheObject != null) {
                return cacheObject.getString(queryValue);
            }
        }
        HRPerserlenHelper.DEV_PARAM_CONFIG.queryOriginalOne("businessvalue,largebusinessvalue_tag",
            new QFilter[] {new QFilter("businesskey", "=", businessKey)});

        // On a miss the row is read and written to the cache, and the requested field comes back.
        // An absent row returns an empty string.
        final DynamicObject configObject = HRPerserlenHelper.DEV_PARAM_CONFIG.queryOriginalOne(
            "businessvalue,largebusinessvalue_tag",
            new QFilter[] {new QFilter("businesskey", "=", businessKey)});
        ihrAppCache.put(businessKey, SerializationUtils.serializeToBase64(configObject));
        return configObject == null ? "" : configObject.getString(queryValue);
    }

    /**
     * 设置历史综工
     * 
     * @param perserModelList 工龄计算数据
     */
    public static void getHisComserCount(final List<PerserModel> perserModelList) {

        if (CollectionUtils.isEmpty(perserModelList)) {
            return;
        }
        LOGGER.info("==getHisComserCount perserModelList.size:{}=", perserModelList.size());
        // The ids are collected into a set, so duplicate persons in the list cause a single
        // lookup, and every model for that person gets the same records.
        final Set<Long> personIds = perserModelList.stream().map(PerserModel::getPersonId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(personIds)) {
            return;
        }
        final QFilter statusFilter =
            new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
        final QFilter idFilter = new QFilter("id", "in", personIds);
        // 先根据人员id查人员标识
        final DynamicObject[] personDys =
            personHelper.query("id, personindexid", new QFilter[] {statusFilter, idFilter});
        if (personDys == null || personDys.length == 0) {
            return;
        }

        // 获取人员pid map
        final Map<Long, Long> personIdpidTmp = Arrays.stream(personDys).collect(
            Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid"), (oldVal, newVal) -> newVal));
        // Collectors.toMap rejects null values, so a person id with no current hrpi_person row
        // maps to 0. That 0 is skipped further down.
        final Map<Long, Long> personIdpidMap = personIds.stream().collect(Collectors.toMap(personId -> personId,
            personId -> personIdpidTmp.get(personId) == null ? 0L : personIdpidTmp.get(personId), (oldVal, newVal) -> newVal));

        if (CollectionUtils.isEmpty(personIdpidMap)) {
            return;
        }
        // 再根据人员pid查人员id
        final QFilter pidFilter = new QFilter("personindexid", "in", personIdpidMap.values());
        final DynamicObject[] personDysByPid =
            personHelper.query("id, personindexid", new QFilter[] {pidFilter, statusFilter});
        // Grouping by personindexid gathers every current person row that shares an index,
        // including the requested row itself.
        final Map<Long, List<DynamicObject>> pidpersonDysMap = Arrays.stream(personDysByPid)
            .collect(Collectors.groupingBy(dy -> dy.getLong("personindexid")));
        final Map<Long, List<Long>> personIdpersonDysMap = new HashMap<>(pidpersonDysMap.size());
        for (final Map.Entry<Long, Long> entry : personIdpidMap.entrySet()) {
            final Long personId = entry.getKey();
            final Long pid = entry.getValue();
            if (pid != 0) {
                final List<DynamicObject> personList = pidpersonDysMap.get(pid);
                if (!CollectionUtils.isEmpty(personList)) {
                    personIdpersonDysMap.put(personId,
                        personList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
                }
            }
        }

        if (CollectionUtils.isEmpty(personIdpersonDysMap)) {
            return;
        }
        final List<Long> allPersonIds = new ArrayList<>();
        for (final Map.Entry<Long, List<Long>> entry : personIdpersonDysMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                allPersonIds.addAll(entry.getValue());
            }

        }
        if (CollectionUtils.isEmpty(allPersonIds)) {
            return;
        }
        // 获取人员历史综工信息
        final QFilter personIdFilter = new QFilter("person.id", "in", allPersonIds);
        final DynamicObject[] perserDysByPersonId = perserlenHelper.query(
            "comsercount, joincomdate, person.id", new QFilter[] {personIdFilter, statusFilter});
        // A person with no linked ids gets an empty list, which later sets its lastComserCount to
        // zero.
        final Map<Long, List<DynamicObject>> personIdPerserDyMap = new HashMap<>(personIds.size());
        for (final Long personId : personIds) {
            final List<Long> personIdsList = personIdpersonDysMap.get(personId);
            if (CollectionUtils.isEmpty(personIdsList)) {
                personIdPerserDyMap.put(personId, new ArrayList<>(1));
                continue;
            }
            final List<DynamicObject> personPerserList = new ArrayList<>();
            for (final Long perId : personIdsList) {
                // Each linked id scans all fetched records, so the cost grows with ids times
                // records.
                for (final DynamicObject perserDy : perserDysByPersonId) {
                    if (perserDy.getLong("person.id") == perId) {
                        personPerserList.add(perserDy);
                    }
                }
            }
            personIdPerserDyMap.put(personId, personPerserList);
        }

        for (final PerserModel perserModel : perserModelList) {
            final Long personId = perserModel.getPersonId();
            final List<DynamicObject> personPerserList = personIdPerserDyMap.get(personId);
            // No history rows for the person gives a historical figure of zero.
            if (CollectionUtils.isEmpty(personPerserList)) {
                perserModel.setLastComserCount(BigDecimal.ZERO);
                continue;
            }
            // 历史在职综合工龄
            final Date joinDate = perserModel.getJoincomDate();
            if (joinDate != null) {
                // The strict after test excludes a record whose joincomdate equals the model's
                // own. For example, with records dated 2015-03-01 (3.2) and 2019-06-01 (5.0), a
                // joincomDate of 2021-01-01 picks 5.0 and a joincomDate of 2019-06-01 picks 3.2.
                final Optional<DynamicObject> maxJoinComDateOnbrd = personPerserList.stream()
                    .filter(perser -> perser.getDate("joincomdate") != null)
                    .filter(perser -> joinDate.after(perser.getDate("joincomdate")))
                    .max(Comparator.comparing(dy -> dy.getDate("joincomdate")));
                if (maxJoinComDateOnbrd.isPresent()) {
                    final BigDecimal comsercount = maxJoinComDateOnbrd.get().getBigDecimal("comsercount");
                    perserModel.setLastComserCount(comsercount);
                } else {
                    perserModel.setLastComserCount(BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 按人员pid获取综合工龄
     * 
     * @param joincomDate
     * @param adjustTime
     * @param pid
     * @param useDate
     * @return
     */
    public static BigDecimal calcComsercountByPid(final Date joincomDate, final BigDecimal adjustTime,
        final Long pid, final Date useDate) {

        // Same result as getCalcComsercount, but starts from a known personindexid and skips the
        // person-id-to-pid step. adjustTime must not be null.
        final BigDecimal serviceLen = adjustTime.add(HRPerserlenHelper.calcYearsDiff(useDate, joincomDate));

        final BigDecimal comserCount = HRPerserlenHelper.calcRecOnbrdComsercounByPid(pid, joincomDate);
        return serviceLen.add(comserCount);

    }

    /**
     * 计算历史在职综工
     * 
     * @param pid 人员pid
     * @param joincomDate 综工开始日期
     * @return
     */
    public static BigDecimal calcRecOnbrdComsercounByPid(final Long pid, final Date joincomDate) {
        // Zero is returned for a null or zero pid, for no current persons under the pid, and for
        // no history rows.
        BigDecimal comsercount = BigDecimal.ZERO;

        if (pid == null || pid == 0) {
            return comsercount;
        }

        final QFilter statusFilter =
            new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
        final QFilter pidFilter = new QFilter("personindexid", "=", pid);

        final DynamicObject[] personDysByPid =
            personHelper.query("id, personindexid", new QFilter[] {pidFilter, statusFilter});
        if (personDysByPid == null || personDysByPid.length == 0) {
            return comsercount;
        }
        final List<Long> personIds =
            Arrays.stream(personDysByPid).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        final QFilter personIdsQFilter = new QFilter("person.id", "in", personIds);
        final DynamicObject[] perserDysByPersonId = perserlenHelper.query(
            "comsercount, joincomdate, person.id", new QFilter[] {personIdsQFilter, statusFilter});
        if (perserDysByPersonId == null || perserDysByPersonId.length == 0) {
            return comsercount;
        }
        final Optional<DynamicObject> maxJoinComDateOnbrd = Arrays.stream(perserDysByPersonId)
            .filter(perser -> perser.getDate("joincomdate") != null)
            .filter(perser -> joincomDate.after(perser.getDate("joincomdate")))
            .max(Comparator.comparing(dy -> dy.getDate("joincomdate")));
        if (maxJoinComDateOnbrd.isPresent()) {
            comsercount = maxJoinComDateOnbrd.get().getBigDecimal("comsercount");
        }

        return comsercount;

    }

    /**
     * 获取社保工龄
     * 
     * @param perserDy 工龄数据
     * @return
     */
    public static BigDecimal getSocialWorkage(final DynamicObject perserDy) {
        if (perserDy == null) {
            return BigDecimal.ZERO;
        }
        final Date joinworktime = perserDy.getDate("joinworktime");
        BigDecimal adjustworktime = perserDy.getBigDecimal("adjustworkage");

        return HRPerserlenHelper.getSocialWorkage(joinworktime, adjustworktime);
    }

    /**
     * 获取社保工龄
     * 
     * @param joinWorktime 参加工作时间
     * @param adjustworkage 调整工龄
     * @return
     */
    public static BigDecimal getSocialWorkage(final Date joinWorktime, BigDecimal adjustworkage) {

        if (joinWorktime == null) {
            LOGGER.error("==joinWorktime is null==");
            return BigDecimal.ZERO;
        }

        if (adjustworkage == null) {
            adjustworkage = BigDecimal.ZERO;
        }
        return adjustworkage.add(HRPerserlenHelper.calcYearsDiff(new Date(), joinWorktime));
    }

}
