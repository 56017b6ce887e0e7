/*
 * Computes and checks effective-date ranges of versioned data. It gives a version's status from
 * its start and end dates and the current time, builds the overall span of a set of ranges,
 * reports overlapping pairs among temporary versions, and flags new ranges that are more than one
 * day away from the span of the existing ranges. The disconnect check runs in a fixed order: sort
 * the ranges, merge neighbours whose start is exactly one day after the previous end, then compare
 * each merged run with the existing span. Date helpers also supply the far-future end date,
 * today's midnight and a "now" rounded to day, month or year by the mask of the form's "bsed"
 * field. One shared instance comes from getInstance.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.newhismodel.IHisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * his数据版本标识为新的版本后，有很多功能和逻辑需要调整，有效期受此影响也有很多调整处理
 * 有效期输入保存时的校验或计算被放在此类，方便组件开发
 **/
public class HisEffDateCommonService implements IHisEffDateCommonService {
    private static final Log LOGGER = LogFactory.getLog(HisEffDateCommonService.class);

    /**
     * volatile makes the double-checked lock publish a fully built instance, so another thread
     * cannot see a non-null reference before the constructor has finished.
     */
    private static volatile HisEffDateCommonService hisEffDateCommonService = null;

    // 双重检查锁的单例写法
    public static HisEffDateCommonService getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (hisEffDateCommonService == null) {
            synchronized (HisEffDateCommonService.class) {
                if (hisEffDateCommonService == null) {
                    hisEffDateCommonService = new HisEffDateCommonService();
                }
            }
        }
        return hisEffDateCommonService;
    }

    /**
     * 生效状态
     * @param effStartDate
     * @param effEndDate
     * @return
     */
    @Override
    public String calcDataStatus(Date effStartDate, Date effEndDate) {
        // Both dates must be non-null. An end before the start gives null instead of a status.
        if (effEndDate.getTime() < effStartDate.getTime()) {
            // 错误数据，不做处理
            return null;
        }
        // 当前日期
        Date now = new Date();
        // The end date is inclusive, so the boundary is the end plus one day. An end at midnight
        // of day D gives a boundary at midnight of D+1, and a "now" of 23:59 on D is still
        // effective.
        Calendar calendarEndTime = Calendar.getInstance();
        calendarEndTime.setTime(effEndDate);
        calendarEndTime.add(Calendar.DATE, 1);
        if (now.getTime() < effStartDate.getTime()) {
            // 当前日期小于生效日期，数据未生效
            return EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus();
        }
        if (now.getTime() >= effStartDate.getTime()
                && now.getTime() < calendarEndTime.getTime().getTime()) {
            // 当前日期大于等于生效日期，且小于失效日期，生效中
            return EnumHisDataVersionStatus.EFFECTING.getStatus();
        }
        if (now.getTime() >= calendarEndTime.getTime().getTime()) {
            // 当前日期大于等于失效日期，数据已失效
            return EnumHisDataVersionStatus.INVALIDED.getStatus();
        }
        return null;
    }

    /**
     * 获取2999-12-31的有效期
     * @param sdf
     * @return
     */
    @Override
    public Date getDate2999(SimpleDateFormat sdf) {
        // A null formatter is replaced by a yyyy-MM-dd one. A caller's formatter gets its time
        // zone overwritten and must accept the yyyy-MM-dd text.
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        // Parsing in the system time zone makes the result midnight of that day in that zone, not
        // in the JVM default zone.
        sdf.setTimeZone(KDDateUtils.getSysTimeZone());
        Date date2999 = null;
        try {
            // If a caller's formatter has a different pattern, the ParseException is swallowed and
            // the method returns null.
            date2999 = sdf.parse("2999-12-31");
        } catch (ParseException e) {
            // 不会，不用处理
        }
        return date2999;
    }

    public Date getToday() {
        // 获取当前时间
        long current = System.currentTimeMillis();
        // Adding the raw offset turns UTC millis into local millis. Modulo one day then gives the
        // millis since local midnight, and subtracting them leaves local midnight. With an offset
        // of 28,800,000 and a local time of 10:00, the remainder is 36,000,000, and the result is
        // 00:00 that day.
        long dayTime = current - ((current + TimeZone.getDefault().getRawOffset()) % 86400000L);
        return new Date(dayTime);
    }

    @Override
    public EffStartEndDateBo getAllEffVersionDateSection(List<EffStartEndDateBo> effStartEndDateBoList) {
        // A null or empty list gives null.
        if (effStartEndDateBoList == null || effStartEndDateBoList.size() == 0) {
            return null;
        }
        EffStartEndDateBo effStartEndDateBo = null;
        // Keeps the earliest start and the latest end. The first element seeds a new object, so
        // the input objects are not changed. [D1..D5] and [D3..D9] give D1..D9. Gaps between the
        // ranges do not show in the result.
        for (EffStartEndDateBo startEndDateBo : effStartEndDateBoList) {
            Date startDate = startEndDateBo.getEffectStartDate();
            Date endDate = startEndDateBo.getEffectEndDate();
            if (effStartEndDateBo == null) {
                effStartEndDateBo = new EffStartEndDateBo();
                effStartEndDateBo.setEffectStartDate(startDate);
                effStartEndDateBo.setEffectEndDate(endDate);
                continue;
            }
            // 起始时间小于目前计算结果，则赋值为新的起始时间
            if (startDate.getTime() < effStartEndDateBo.getEffectStartDate().getTime()) {
                effStartEndDateBo.setEffectStartDate(startDate);
            }
            // 结束时间大于目前计算结果，则赋值为新的结束时间
            if (endDate.getTime() > effStartEndDateBo.getEffectEndDate().getTime()) {
                effStartEndDateBo.setEffectEndDate(endDate);
            }
        }
        return effStartEndDateBo;
    }

    @Override
    public List<HisValidateRespBo> validateTempVersionDateSection(HRBaseServiceHelper serviceHelper, Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData, boolean checkOldTempData, List<Long> idList) {
        // An empty or null map gives null, not an empty list.
        if (mapBoIdGroupData == null || mapBoIdGroupData.size() == 0) {
            return null;
        }
        List<HisValidateRespBo> hisValidateRespBoListAll = new ArrayList<>(8);
        if (checkOldTempData) {
            // The repository gets the map before the loop, so whatever it adds to the map's lists
            // is checked together with the caller's ranges.
            HisCommonEntityRepository.getTempVersionEffEndDate(serviceHelper, idList, mapBoIdGroupData);
        }
        for(Map.Entry<Long, List<EffStartEndDateBo>> entry : mapBoIdGroupData.entrySet()) {
            Long boId = entry.getKey();
            // Entries with a null or zero boId are skipped.
            if (boId == null || boId == 0L) {
                continue;
            }
            List<EffStartEndDateBo> effStartEndDateBoList = mapBoIdGroupData.get(boId);
            if (effStartEndDateBoList == null) {
                continue;
            }
            EffStartEndDateBo[] effStartEndDateBos = effStartEndDateBoList.toArray(new EffStartEndDateBo[effStartEndDateBoList.size()]);
            // The entity name is used only in the logged message of each overlap.
            List<HisValidateRespBo> hisValidateRespBoList = validateVersionDateSection(serviceHelper.getEntityName(), effStartEndDateBos, boId);
            if (hisValidateRespBoList != null) {
                hisValidateRespBoListAll.addAll(hisValidateRespBoList);
            }
        }
        return hisValidateRespBoListAll;
    }

    public List<HisValidateRespBo> validateVersionDateSection(String entityNumber, EffStartEndDateBo[] effStartEndDateBos, Long boId) throws KDBizException {
        // A single range or a null array gives null. An empty array gives an empty list, because
        // the loops never run.
        if (effStartEndDateBos == null || effStartEndDateBos.length == 1) {
            return null;
        }
        List<HisValidateRespBo> hisValidateRespBoList = new ArrayList<>(4);
        // 两两比较，区间有重叠则记录错误
         for (int i = 0; i < effStartEndDateBos.length; i++) {
              EffStartEndDateBo effStartEndDateBoA = effStartEndDateBos[i];
              for (int j = i + 1; j < effStartEndDateBos.length; j++) {
                  EffStartEndDateBo effStartEndDateBoB = effStartEndDateBos[j];
                  if (effStartEndDateBoA.getEffectStartDate().getTime() < effStartEndDateBoB.getEffectStartDate().getTime()) {
                      if (effStartEndDateBoA.getEffectEndDate().getTime() >= effStartEndDateBoB.getEffectStartDate().getTime()) {
                          buildHisValidateRespBo(entityNumber, hisValidateRespBoList, effStartEndDateBoA, effStartEndDateBoB, boId);
                      }
                  } else if (effStartEndDateBoA.getEffectStartDate().getTime() > effStartEndDateBoB.getEffectStartDate().getTime()) {
                      if (effStartEndDateBoA.getEffectStartDate().getTime() <= effStartEndDateBoB.getEffectEndDate().getTime()) {
                          buildHisValidateRespBo(entityNumber, hisValidateRespBoList, effStartEndDateBoA, effStartEndDateBoB, boId);
                      }
                  } else {
                      buildHisValidateRespBo(entityNumber, hisValidateRespBoList, effStartEndDateBoA, effStartEndDateBoB, boId);
                  }
              }
         }
        return hisValidateRespBoList;
    }

    private void buildHisValidateRespBo(String entityNumber, List<HisValidateRespBo> hisValidateRespBoList, EffStartEndDateBo effStartEndDateBoA, EffStartEndDateBo effStartEndDateBoB, Long boId) {
        HisValidateRespBo hisValidateRespBo = new HisValidateRespBo();
        hisValidateRespBo.setError(true);
        // The pair holds the row indexes of the earlier array element first and the later one
        // second.
        Pair<Integer, Integer> pair = Pair.of(effStartEndDateBoA.getDataEntityIndex(), effStartEndDateBoB.getDataEntityIndex());
        hisValidateRespBo.setRowPair(pair);
        // The log line and the user message are loaded separately. The log carries the entity
        // number and boId, while the message carries neither.
        LOGGER.error(String.format(ResManager.loadKDString("实体编码： %1$s， boId: %2$s 与已有“暂存”数据版本的生/失效区间重叠", "HisCommonService_0", "hrmp-hbp-business", new Object[0]), entityNumber, boId));
        hisValidateRespBo.setMsg(ResManager.loadKDString("与已有“暂存”数据版本的生/失效区间重叠", "HisCommonService_1", "hrmp-hbp-business", new Object[0]));
        hisValidateRespBo.setBoId(boId);
        hisValidateRespBoList.add(hisValidateRespBo);
    }

    /**
     * 合并时间区间，已排序，起止时间首位相连，进行合并
     * @param effStartEndDateBos 已排序区间数组
     */
    private EffStartEndDateBo[] mergeVersionDateSection(EffStartEndDateBo[] effStartEndDateBos) {
        // The input must be sorted by start date, since only neighbours are compared. The first
        // range of each run is changed in place: its end is extended and its index set is filled.
        // Absorbed ranges are dropped from the result.
        if (effStartEndDateBos == null || effStartEndDateBos.length <= 1) {
            return effStartEndDateBos;
        }
        List<EffStartEndDateBo> mergedEffStartEndDateBoList = new ArrayList<>(8);
        EffStartEndDateBo effStartEndDateBo = effStartEndDateBos[0];
        for (int i = 1; i < effStartEndDateBos.length; i++) {
            Date effStartDate = effStartEndDateBo.getEffectStartDate();
            Date effEndDate = effStartEndDateBo.getEffectEndDate();
            EffStartEndDateBo effStartEndDateBoA = effStartEndDateBos[i];
            Date effStartDateA = effStartEndDateBoA.getEffectStartDate();
            Date effEndDateA = effStartEndDateBoA.getEffectEndDate();
            // Whole days from the current run's end to the next start, truncated. An end at
            // midnight D and a next start at midnight D+1 give 1 and merge. A start on D+3 gives 3
            // and starts a new run. Overlapping ranges give 0 or less and also start a new run.
            int days = (int) ((effStartDateA.getTime() - effEndDate.getTime()) / 86400000L);
            // Stops a run's head from being added again on each iteration while it absorbs further
            // ranges.
            if (!mergedEffStartEndDateBoList.contains(effStartEndDateBo)) {
                mergedEffStartEndDateBoList.add(effStartEndDateBo);
            }
            Set<Integer> dataEntityIndexSet = effStartEndDateBo.getDataEntityIndexSet();
            if (dataEntityIndexSet == null) {
                dataEntityIndexSet = new HashSet(8);
                effStartEndDateBo.setDataEntityIndexSet(dataEntityIndexSet);
            }
            // The head's own row index joins the absorbed ones, so the set covers every row in the
            // run.
            dataEntityIndexSet.add(effStartEndDateBo.getDataEntityIndex());
            if (days == 1) {
                effStartEndDateBo.setEffectStartDate(effStartDate);
                effStartEndDateBo.setEffectEndDate(effEndDateA);
                dataEntityIndexSet.add(effStartEndDateBoA.getDataEntityIndex());
            } else {
                // A new run begins. If this is the last element, its index set stays null, which
                // is why the caller falls back to its single row index.
                effStartEndDateBo = effStartEndDateBoA;
            }
        }
        // 最后一个未合并的区间也要保留
        if (!mergedEffStartEndDateBoList.contains(effStartEndDateBo)) {
            mergedEffStartEndDateBoList.add(effStartEndDateBo);
        }
        return mergedEffStartEndDateBoList.toArray(new EffStartEndDateBo[mergedEffStartEndDateBoList.size()]);
    }

    /**
     * 生/失效断开判断
     * @param effStartEndDateBos    本次生/失效数据
     * @param allEffStartEndDateBo  已有数据的所有生/失效数据
     */
    private void effStartEndDateDisconnect(EffStartEndDateBo[] effStartEndDateBos, EffStartEndDateBo allEffStartEndDateBo) throws KDBizException {
        // Missing input returns without flagging anything. So when no existing ranges are given,
        // nothing is ever reported as disconnected.
        if (effStartEndDateBos == null || effStartEndDateBos.length == 0 || allEffStartEndDateBo == null) {
            return;
        }
        Date allEffStartDate = allEffStartEndDateBo.getEffectStartDate();
        Date allEffEndDate = allEffStartEndDateBo.getEffectEndDate();
        for (EffStartEndDateBo effStartEndDateBo : effStartEndDateBos) {
            Date effStartDate = effStartEndDateBo.getEffectStartDate();
            Date effEndDate = effStartEndDateBo.getEffectEndDate();
            int days = 0;
            // A range starting after the span's start is measured from the span's end. A range
            // starting before it is measured by its end to the span's start. With a span of
            // D1..D10, a start on D15 gives 5 and is flagged, D11 gives 1, and D5 gives a negative
            // value. A start equal to the span's start is never flagged.
            if (effStartDate.getTime() > allEffStartDate.getTime()) {
                days = (int) ((effStartDate.getTime() - allEffEndDate.getTime()) / 86400000L);
                if (days > 1) {
                    effStartEndDateBo.setDisconnect(true);
                }
            }
            if (effStartDate.getTime() < allEffStartDate.getTime()) {
                days = (int) ((allEffStartDate.getTime() - effEndDate.getTime()) / 86400000L);
                if (days > 1) {
                     effStartEndDateBo.setDisconnect(true);
                }
            }
        }
    }

    @Override
    public HisValidateRespBo validateVersionDisconnect(EffStartEndDateBo[] effStartEndDateBos, List<EffStartEndDateBo> effStartEndDateBoList, Long boId) {
        // 所有数据排序
        SortingEffStartEndDateBoService.getInstance().quickSort(effStartEndDateBos);
        EffStartEndDateBo allEffStartEndDateBo = null;
        if (effStartEndDateBoList != null && effStartEndDateBoList.size() > 0) {
            // The span of the existing ranges stays null when the list is null or empty.
            allEffStartEndDateBo = HisEffDateCommonService.getInstance().getAllEffVersionDateSection(effStartEndDateBoList);
        }
        // 首尾相连的区间合并
        effStartEndDateBos = HisEffDateCommonService.getInstance().mergeVersionDateSection(effStartEndDateBos);
        HisEffDateCommonService.getInstance().effStartEndDateDisconnect(effStartEndDateBos, allEffStartEndDateBo);
        Set<Integer> dataEntityIndexSet = new HashSet<>(8);
        // Collects the row indexes of flagged runs. A flagged merged run reports every row merged
        // into it, not only its head.
        for (EffStartEndDateBo effStartEndDateBo : effStartEndDateBos) {
            if (effStartEndDateBo.isDisconnect()) {
                Set<Integer> dataEntityIndexSet1 = effStartEndDateBo.getDataEntityIndexSet();
                if (dataEntityIndexSet1 != null) {
                    dataEntityIndexSet.addAll(dataEntityIndexSet1);
                } else {
                    dataEntityIndexSet.add(effStartEndDateBo.getDataEntityIndex());
                }
            }
        }
        // Gives one error per boId with all disconnected rows, or null when none are flagged.
        if (dataEntityIndexSet.size() > 0) {
            HisValidateRespBo hisValidateRespBo = new HisValidateRespBo();
            hisValidateRespBo.setError(true);
            hisValidateRespBo.setBoId(boId);
            hisValidateRespBo.setDataEntityIndexSet(dataEntityIndexSet);
            hisValidateRespBo.setMsg(ResManager.loadKDString("变更有效期与当前基础资料的有效期不连续。", "HisEffDateCommonService_1", "hrmp-hbp-business", new Object[0]));
            return hisValidateRespBo;
        }
        return null;
    }


    @Override
    public Date getNowMaskDate(String entityNumber) {
        // The mask comes from the "bsed" field of the entity's runtime form metadata.
        String mask = getMask(entityNumber);
        // 获取当前时间（当天0时为标准）
        long current = System.currentTimeMillis();
        long todayTime = current - ((current + TimeZone.getDefault().getRawOffset()) % 86400000L );
        // With no mask, today's midnight in the JVM default zone is used, the same calculation as
        // getToday.
        if (mask == null || "".equals(mask)) {
            return new Date(todayTime);
        }
        boolean hasDay = false;
        boolean hasMonth = false;
        //遍历每个字符判断是否包含特殊字符
        for(int i = 0; i < mask.length(); i++) {
            char maskChar = mask.charAt(i);
            if (maskChar == 'd' || maskChar == 'D') {
                hasDay = true;
            }
            if (maskChar == 'm' || maskChar == 'M') {
                hasMonth = true;
            }
        }
        if (hasDay) {
            return new Date(todayTime);
        }
        if (hasMonth) {
            return HRDateTimeUtils.getFirstDayOfCurrentMonth();
        }
        return HRDateTimeUtils.getFirstDayOfCurrentYear();
    }

    /**
     * Reads the runtime form metadata on every call and returns the mask of the first FieldAp
     * keyed "bsed". An empty entity number or a missing field gives null, which the caller treats
     * as day precision.
     */
    private String getMask(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        // 查询创建单据所用的单据元数据
        final FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
                MetaCategory.Form);
        // 取生效日期字段的掩码
        for (final ControlAp<?> control : formMeta.getItems()) {
            if ((control instanceof FieldAp) && control.getKey().equals("bsed")) {
                return ((FieldAp<?>) control).getMask();
            }
        }
        return null;
    }

    public Date getCurrentVersionEffStartDate(String entityNumber, Long boId) {
        // A null entity number, or a null or zero boId, returns null without querying.
        if (entityNumber == null || boId == null || boId == 0) {
            return null;
        }
        // A new helper is built for the entity number on each call. The repository does the actual
        // lookup.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        return HisCommonEntityRepository.getCurrentVersionEffStartDate(serviceHelper, boId);
    }
}
