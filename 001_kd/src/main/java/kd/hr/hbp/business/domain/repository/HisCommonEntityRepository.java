/*
 * Static lookup helpers for history-versioned entities. Each method either takes an
 * HRBaseServiceHelper from the caller or builds one from an entity number, puts together QFilters
 * over fields such as boid, iscurrentversion, datastatus, bsed and bsled, and turns the rows into
 * arrays, maps or id sets. The class holds no shared mutable state. The one data path that spans
 * methods is that both getAllToBeEffectBoIdByBoId overloads gather candidate version ids per boid
 * and pass them to filterToBeConfirmBoIds for the final choice. Every method that opens a DataSet
 * closes it in a finally block, so no cursor outlives the call. Null-helper handling varies: some
 * methods return null, some an empty array, and some have no guard.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisUniqueValidatorBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility holder: every member is static and there are no instance fields, so callers use the
 * class directly.
 */
public class HisCommonEntityRepository {
    /**
     * Used only to log a failed date parse in getTempVersionEffEndDate and the entity numbers
     * passed to the two entity-event lookups.
     */
    private static final Log LOGGER = LogFactory.getLog(HisCommonEntityRepository.class);

    /**
     * 根据bizid集合获取历史版本的生效开始结束日期集合Map
     *
     * @param boIdSet  boId 集合
     * @return HashMap<boId,List<EffStartEndDateBo>>
     */
    public static Map<Long, List<EffStartEndDateBo>> getOldEffVersionsByBoId(HRBaseServiceHelper serviceHelper, Set<Long> boIdSet) {
        // A missing helper gives null rather than an empty map, so callers must check for null
        // before iterating.
        if (serviceHelper == null) {
            return null;
        }
        QFilter boIDFilter = new QFilter("boid", "in", boIdSet);
        // The char '0' on iscurrentversion limits the query to history rows, not the current
        // version row.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        // Only rows whose status is to-be-effective, effective or invalidated count as old
        // effective versions; temporary rows are left out.
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));

        DataSet dataSet = null;

        // boIdSet must not be null, because its size sets the initial map capacity.
        Map<Long, List<EffStartEndDateBo>> mapEffStartEndDateBo = new HashMap<>(boIdSet.size());
        try {
            dataSet =
                    serviceHelper.queryDataSet(
                            HisCommonEntityRepository.class.getName() + ".getOldEffVersionsByBoId",
                            "boid,bsed,bsled",
                            new QFilter[]{boIDFilter,isCurrentFilter,statusFilter}
                    );
            // Rows are grouped by boid in the order the DataSet returns them. For example, rows
            // (1,a), (1,b), (2,c) give {1:[a,b], 2:[c]}. A boid with no matching row gets no key
            // at all, not an empty list.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long boId = row.getLong("boid");
                EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
                effStartEndDateBo.setEffectStartDate(row.getDate("bsed"));
                effStartEndDateBo.setEffectEndDate(row.getDate("bsled"));
                List<EffStartEndDateBo> effStartEndDateBoList = mapEffStartEndDateBo.get(boId);
                if (effStartEndDateBoList == null) {
                    effStartEndDateBoList = new ArrayList<>(16);
                    mapEffStartEndDateBo.put(boId, effStartEndDateBoList);
                }
                effStartEndDateBoList.add(effStartEndDateBo);
            }
        } finally {
            // Closing in finally frees the DataSet even if reading a row throws partway through
            // the loop.
            if (dataSet != null) {
                dataSet.close();
            }

        }
        return mapEffStartEndDateBo;

    }

    public static Map<Long, List<String>> getVersionNumber(HRBaseServiceHelper serviceHelper, Set<Long> boIdSet) {
        if (serviceHelper == null) {
            return null;
        }
        QFilter boIDFilter = new QFilter("boid", "in", boIdSet);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        // Unlike the three-status filter used elsewhere, this one excludes only temporary rows, so
        // any other status value also shows up in the version lists.
        QFilter statusFilter = new QFilter("datastatus", "!=", EnumHisDataVersionStatus.TEMP.getStatus());

        DataSet dataSet = null;

        Map<Long, List<String>> mapVersionNumber = new HashMap<>(boIdSet.size());
        try {
            dataSet =
                    serviceHelper.queryDataSet(
                            HisCommonEntityRepository.class.getName() + ".getVersionNumber",
                            "boid,hisversion",
                            new QFilter[]{boIDFilter,isCurrentFilter,statusFilter}
                    );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long boId = row.getLong("boid");
                String versionNumber = row.getString("hisversion");
                List<String> listVersionNumber = mapVersionNumber.get(boId);
                if (listVersionNumber == null) {
                    listVersionNumber = new ArrayList<>(16);
                    mapVersionNumber.put(boId, listVersionNumber);
                }
                // Version strings are appended as read, so duplicates are kept and the order
                // follows the DataSet.
                listVersionNumber.add(versionNumber);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }
        return mapVersionNumber;

    }

    /**
     * 根据当前boId集合获取老数据的DY集合
     *
     * @return DynamicObject[]
     */
    public static DynamicObject[] loadOldEffVersionByBoIds(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        // This method returns an empty array, not null, when the helper is missing, so callers can
        // loop over the result directly.
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }
        QFilter boIDFilter = new QFilter("boid", "in", boIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIDFilter,isCurrentFilter,statusFilter});
    }

    /**
     * 根据当前boId集合获取老数据的DY集合
     *
     * @return DynamicObject[]
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] loadOldEffVersionByBoIdsWithoutNoInit(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }
        QFilter boIDFilter = new QFilter("boid", "in", boIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        //只过滤未初始化的单据数据
        boolean hasInitStatus = HisCommonService.getInstance().hasInitStatusFiled(null, serviceHelper.getEntityName());
        QFilter qFilterInitComplete = null;
        // The init-status condition is added only when the entity actually has that field. Rows
        // whose initstatus is "0" or "1" are then excluded from the load.
        if(hasInitStatus) {
            qFilterInitComplete = new QFilter("initstatus", "not in",
                    Arrays.asList("0", "1"));
        }
        if(hasInitStatus && qFilterInitComplete != null){
            return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIDFilter,isCurrentFilter,statusFilter,qFilterInitComplete});
        }

        // When the entity has no init-status field, the result is the same as
        // loadOldEffVersionByBoIds.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIDFilter,isCurrentFilter,statusFilter});
    }

    /**
     * 获取当前错误修改的单据数据
     * @param serviceHelper 实体helper
     * @param boId boid
     * @return 单据数据
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] loadOldEffVersionByBoIdWithoutNoInit(HRBaseServiceHelper serviceHelper, Long boId) {
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }
        // Single-boid version of the method above, with the same status and init-status rules.
        QFilter boIDFilter = new QFilter("boid", "=", boId);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));

        //只过滤未初始化的单据数据
        boolean hasInitStatus = HisCommonService.getInstance().hasInitStatusFiled(null, serviceHelper.getEntityName());
        QFilter qFilterInitComplete = null;
        if(hasInitStatus) {
            qFilterInitComplete = new QFilter("initstatus", "not in",
                Arrays.asList("0", "1"));
        }
        if(hasInitStatus && qFilterInitComplete != null){
            return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIDFilter,isCurrentFilter,statusFilter,qFilterInitComplete});
        }

        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIDFilter,isCurrentFilter,statusFilter});
    }

    /**
     * 根据boid查询所有待生效、生效中、已失效的数据
     * @param serviceHelper 处理实体对象
     * @param boIds boid
     * @return 待生效、生效中、已失效的数据
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] loadOldEffDataByBoIds(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        // There is no iscurrentversion filter here, so both the current row and the history rows
        // with the three statuses are returned.
        QFilter boIDFilter = new QFilter("boid", "in", boIds);
        QFilter statusFilter = new QFilter("datastatus", "in",
                Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // The filters are built before the null check, but no query runs when the helper is
        // missing.
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIDFilter, statusFilter});
    }

    /**
     * 根据当前bizId字段获取对应的老数据中的生效日期
     *
     * @param boId  bizObjId字段值
     * @return Map<老数据版本号, 老数据生效开始结束日期对象>
     */
    public static Map<String, EffStartEndDateBo> queryOldEffVersionEffDateByBoId(HRBaseServiceHelper serviceHelper, Long boId) {
        // There is no null guard: a null helper fails when queryDataSet is called below.
        QFilter boIDFilter = new QFilter("boid", "=", boId);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));

        DataSet dataSet = null;
        Map<String, EffStartEndDateBo> mapOldVersionEffDate = new HashMap<>(8);
        try {
            dataSet =
                    serviceHelper.queryDataSet(
                            HisCommonEntityRepository.class.getName() + ".queryOldEffVersionEffDateByBoId",
                            "id,hisversion,bsed,bsled",
                            new QFilter[]{boIDFilter,isCurrentFilter,statusFilter}
                    );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
                effStartEndDateBo.setEffectStartDate(row.getDate("bsed"));
                effStartEndDateBo.setEffectEndDate(row.getDate("bsled"));
                effStartEndDateBo.setId(row.getLong("id"));
                // The map is keyed by hisversion. If two rows share a version string, the row read
                // later overwrites the earlier one, and its id and dates win.
                mapOldVersionEffDate.put(row.getString("hisversion"), effStartEndDateBo);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }
        return mapOldVersionEffDate;
    }

    /**
     * 根据id集合查询dy集合
     *
     * @param ids id集合
     * @return 结果集
     */
    public static DynamicObject[] queryCurrentDataForEffDate(final HRBaseServiceHelper serviceHelper, Collection<Long> ids) {
        // There is no null guard on the helper. Only id, datastatus and bsed are fetched, which is
        // enough for callers that compare effective dates.
        return serviceHelper.query("id, datastatus, bsed", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 不是仅修改生效日期的单据才生成流程实例
     *@return 对应需要生成流程实例的boId集合
     */
    @ExcludeFromJacocoGeneratedReport
    public static Set<Long> getAllToBeEffectBoIdByBoId(final HRBaseServiceHelper serviceHelper,DynamicObject[] dys) {
        // dys are the bo rows. Their id is the value that history rows store in boid, which is why
        // the keys feed the boid filter. Two entries with the same id make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> boMap = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        QFilter boIDFilter = new QFilter("boid", "in", boMap.keySet());
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
        Map<Long, List<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(16);
        //当天零点(默认时区)
        long current = System.currentTimeMillis();
        // This is midnight of today in the default time zone's raw offset. Example: current =
        // 867,600,000 ms and offset = 28,800,000 ms. Then (current + offset) % 86,400,000 =
        // 32,400,000, which is 09:00 local time. So dayTime = 835,200,000, which is that local
        // day's 00:00.
        long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % 86400000L;
        Date today = new Date(dayTime);
        //数据中心设置的申请失效日期应该<=之前版本生效起始日期
        DynamicObjectCollection dataCol = serviceHelper.queryOriginalCollection("id, boid, bsed", new QFilter[]{boIDFilter, statusFilter,isCurrentFilter});
        for (DynamicObject dy : dataCol) {
            long boId = dy.getLong("boid");
            // getOrDefault gives a fresh list the first time a boid is seen, and putIfAbsent below
            // stores it. Later rows for that boid reuse the stored list.
            List<DynamicObject> versions = resultMap.getOrDefault(boId,Lists.newArrayListWithCapacity(10));
            Date disableDate;
            // Every history row's boid is a key of boMap, because the query was limited to
            // boMap.keySet(). If the bo row is effective, the cut-off is today; otherwise it is
            // the bo row's own bsed.
            if(HRStringUtils.equals(boMap.get(boId).getString("datastatus"), EnumHisDataVersionStatus.EFFECTING.getStatus())){
                disableDate = today;
            }else{
                disableDate = boMap.get(boId).getDate("bsed");
            }
            // Versions starting on or after the cut-off are kept. For example, with a cut-off of
            // 1000 ms, a version with bsed 1000 is kept and one with bsed 999 is dropped.
            if(dy.getDate("bsed").getTime() >= disableDate.getTime()){
                versions.add(dy);
            }
            // A boid whose versions were all dropped still gets an empty list.
            // filterToBeConfirmBoIds then skips that boid.
            resultMap.putIfAbsent(dy.getLong("boid"),versions);
        }
        Map<Long, List<Long>> resultIdMap = Maps.newHashMapWithExpectedSize(resultMap.size());
        // Reduces each boid's kept version rows to their ids, the shape filterToBeConfirmBoIds
        // expects.
        resultMap.forEach((boId,versionDys)-> resultIdMap.put(boId,versionDys.stream().map(dy->dy.getLong("id")).collect(Collectors.toList())));
        return filterToBeConfirmBoIds(resultIdMap,serviceHelper);
    }

    @ExcludeFromJacocoGeneratedReport
    public static Set<Long> getAllToBeEffectBoIdByBoId(final HRBaseServiceHelper serviceHelper, Collection<Long> boIds,Date disableDate) {
        QFilter boIDFilter = new QFilter("boid", "in", boIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
        QFilter disableDateFilter = new QFilter("bsed", ">=", disableDate);
        Map<Long, List<Long>> resultMap = Maps.newHashMapWithExpectedSize(16);
        //数据中心设置的申请失效日期应该<=之前版本生效起始日期
        DataSet dataSet = serviceHelper.queryDataSet(HisCommonEntityRepository.class.getName() + ".getAllToBeEffectBoIdByBoId", "id, boid", new QFilter[]{boIDFilter, statusFilter,isCurrentFilter,disableDateFilter});
        Throwable error = null;
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Same group-by-boid pattern as the first overload: getOrDefault followed by
                // putIfAbsent keeps one list per boid.
                List<Long> idList = resultMap.getOrDefault(row.getLong("boid"), Lists.newArrayListWithCapacity(10));
                idList.add(row.getLong("id"));
                resultMap.putIfAbsent(row.getLong("boid"), idList);
            }
        } catch (Throwable e) {
            // The body's exception is recorded and rethrown, so the finally block can tell whether
            // it is already unwinding from an error.
            error = e;
            throw e;
        } finally {
            if (dataSet != null) {
                if (error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        // When the body has already failed, an exception from close is attached as
                        // suppressed, so the first error is the one that propagates.
                        error.addSuppressed(closeError);
                    }
                } else {
                    // When the body succeeded, an exception from close propagates unchanged.
                    dataSet.close();
                }
            }
        }

        // Only boids that had at least one matching row have a key here, so filterToBeConfirmBoIds
        // never sees a boid that has no list.
        return filterToBeConfirmBoIds(resultMap,serviceHelper);
    }

    /**
     * 获取当前版本的生效开始日期和生效结束日期
     *
     * @param boIds boId集合
     * @param effDate 生效开始日期
     * @return Map<boid, 老数据的生效开始结束日期对象>
     */
    public static Map<Long, EffStartEndDateBo> getVersionEffEndDate(HRBaseServiceHelper serviceHelper, List<Long> boIds,Date effDate) {
        QFilter boIDFilter = new QFilter("boid", "in", boIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // Keeps versions that end on or after effDate, so any version still running at that date,
        // or starting after it, is a candidate.
        QFilter effEndDateFilter = new QFilter("bsled", ">=", effDate);
        // Sorting by boid and then by end date puts each boid's earliest-ending candidate first,
        // which the loop below relies on.
        String orderby = "boid asc,bsled asc";
        Map<Long, EffStartEndDateBo> mapBoIdEffStartEndDateBo = new HashMap<>(16);

        DataSet dataSet = null;
        try {
            dataSet  =
                    serviceHelper.queryDataSet(
                            HisCommonEntityRepository.class.getName() + ".getVersionEffEndDate",
                            "boid,bsed,bsled",
                            new QFilter[]{boIDFilter,statusFilter,isCurrentFilter,effEndDateFilter},
                            orderby
                    );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long boid = row.getLong("boid");
                // Only the first row per boid is kept. For example, candidate end dates 10, 20 and
                // 30 for one boid leave just the version ending at 10.
                if(!mapBoIdEffStartEndDateBo.containsKey(boid)){
                    EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
                    effStartEndDateBo.setEffectStartDate(row.getDate("bsed"));
                    effStartEndDateBo.setEffectEndDate(row.getDate("bsled"));
                    mapBoIdEffStartEndDateBo.put(boid, effStartEndDateBo);
                }

            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }
        return mapBoIdEffStartEndDateBo;
    }

    /**
     * 获取同bo下其他暂存数据的生效日期，按boid追加到分组数据中
     *
     * @param serviceHelper 实体helper
     * @param pkIds         需排除的pk集合
     * @param mapBoIdGroupData           按boid分组的生效开始结束日期
     */
    public static void getTempVersionEffEndDate(HRBaseServiceHelper serviceHelper, List<Long> pkIds, Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData) {
        // A null or empty map means there is nothing to append to, so no query is run.
        if(mapBoIdGroupData == null || mapBoIdGroupData.size() == 0){
            return;
        }
        // Only boids already present as keys are queried, so new rows always go to an existing
        // key.
        Set<Long> boIds = mapBoIdGroupData.keySet();
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("boid", "in", boIds));
        qFilterList.add(new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus()));
        // Temporary rows that have no start date are skipped, because they can't take part in
        // date-range checks.
        qFilterList.add(new QFilter("bsed", "is not null", null));
        // pkIds must not be null. When it is empty, no exclusion filter is added, so every
        // temporary row of these boids is included.
        if (pkIds.size() > 0) {
            qFilterList.add(new QFilter("id", "not in", pkIds));
        }
        DataSet dataSet = null;
        try {
            String selectFields = "boid,bsed,bsled";
            dataSet = serviceHelper.queryDataSet(
                    HisCommonEntityRepository.class.getName() + ".getEffectVersionBoId",
                    selectFields,
                    qFilterList.toArray(new QFilter[qFilterList.size()])
            );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long boId = row.getLong("boid");
                List<EffStartEndDateBo> effStartEndDateBoList = mapBoIdGroupData.get(boId);
                // Covers a key that is present but mapped to null: a list is created and stored
                // for it.
                if (effStartEndDateBoList == null) {
                    effStartEndDateBoList = new ArrayList<>(8);
                    mapBoIdGroupData.put(boId, effStartEndDateBoList);
                }
                EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
                effStartEndDateBo.setEffectStartDate(row.getDate("bsed"));
                Date effEndDate = row.getDate("bsled");
                // An open end date is replaced with a far-future date, parsed in the default time
                // zone, so later overlap comparisons always have a bound.
                if (effEndDate == null) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        effEndDate = sdf.parse("2999-12-31");
                    } catch (ParseException e) {
                        // If parsing fails, the error is logged and the end date stays null.
                        LOGGER.error(e);
                    }
                }
                effStartEndDateBo.setEffectEndDate(effEndDate);
                effStartEndDateBoList.add(effStartEndDateBo);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }
        // Results go back only through the mutated map argument.
        return;
    }

    /**
     * 获取当前bo的所有有效数据的集合
     *
     * @return DynamicObject[]
     */
    public static DynamicObject[] getAllCurrentValidDataByBoId(HRBaseServiceHelper serviceHelper, List<Long> boIds) {
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }

        //根据状态查询当前有效数据
        QFilter boIdFilter = new QFilter("id", "in", boIds);
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.TEMP.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIdFilter,statusFilter});
    }

    /**
     * 获取指定日期处于生效区间内的数据集合
     *
     * @return DynamicObject[]
     */
    public static DynamicObject[] getValidDataVersionByDate(HRBaseServiceHelper serviceHelper, List<Long> boIds,Date date) {
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }

        //时间段范围内的有效数据
        QFilter boIdFilter = new QFilter("boid", "in", boIds);
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(),EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // Both bounds are inclusive: a version with bsed equal to date or bsled equal to date
        // counts as valid on that date.
        QFilter dateBeforeFilter = new QFilter("bsed", "<=", date);
        QFilter dateAfterFilter = new QFilter("bsled", ">=", date);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIdFilter,statusFilter,dateBeforeFilter,dateAfterFilter,isCurrentFilter});
    }


    /**
     * 判断老的生效数据是否存在
     *
     * @param boId 数据id
     * @return 是否存在
     */
    public static boolean exitsOldCurrentData(HRBaseServiceHelper serviceHelper, Long boId) {
        // Matches on primary key id. There is no null guard for the helper.
        QFilter boIDFilter = new QFilter("id", "=", boId);
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        return serviceHelper.isExists(new QFilter[]{boIDFilter, statusFilter});
    }

    /**
     * 获取有历史生效数据的boId集合
     *
     * @param idSet 在存数据ID集合
     * @return Set<Long> 有历史生效数据的集合
     */
    public static Set<Long> getEffectVersionBoId(HRBaseServiceHelper serviceHelper, Set<Long> idSet) {

        // Filters by id, so the returned set holds those ids from idSet whose row has one of the
        // three effective statuses.
        QFilter boIDFilter = new QFilter("id", "in", idSet);
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));

        DataSet dataSet = null;
        Set<Long> oldIdSet = new HashSet<>(16);
        try {
            dataSet =
                    serviceHelper.queryDataSet(
                            HisCommonEntityRepository.class.getName() + ".getEffectVersionBoId",
                            "id",
                            new QFilter[]{boIDFilter, statusFilter}
                    );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                oldIdSet.add(row.getLong("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }
        return oldIdSet;

    }

    /**
     * 获取当前bo的所有老的生效数据的集合
     *
     * @param boIds 当前所用BoId集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] getOldCurrentDataArray(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        //查询当前正在生效的老数据集合
        if (boIds != null && boIds.size() != 0) {
            QFilter boIDFilter = new QFilter("id", "in", boIds);
            QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
            return serviceHelper.loadDynamicObjectArray(new QFilter[]{boIDFilter,statusFilter});
        }
        return null;

    }

    /**
     * 在数据库存的数据中去除此次入口-暂存的数据，获取状态是临时的boIdSet集合
     *
     * @param idList 与暂存数据有格式校验关联的集合
     * @param boIds  与暂存数据有格式校验关联集合里面的boId集合
     * @return 存在其他临时数据的boId集合
     */
    public static Set<Long> getRestTempData(HRBaseServiceHelper serviceHelper, List<Long> idList, Set<Long> boIds) {
        // Excludes the rows the caller is currently saving, so only other temporary rows count.
        QFilter idsFilter =new QFilter("id", "not in", idList);
        QFilter boIDFilter = new QFilter("boid", "in", boIds);
        QFilter statusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus());
        // Only non-current temporary rows of the given boids are considered.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');

        DataSet dataSet = null;
        Set<Long> boIdSet = new HashSet<>(16);
        try {
            dataSet =
                    serviceHelper.queryDataSet(
                            HisCommonEntityRepository.class.getName() + ".getRestTempData",
                            "boid",
                            new QFilter[]{idsFilter,boIDFilter, statusFilter, isCurrentFilter}
                    );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A set is used so that several temporary rows under one boid produce a single
                // entry.
                boIdSet.add(row.getLong("boid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }
        return boIdSet;
    }

    /**
     * 根据Boid 找出非业务生效日期生成临时数据，如果存在则直接修改此条 否则会新增找boid，
     *
     * @param boId boid
     * @return 临时数据
     */
    public static DynamicObject getNonLineTimeTempByBoid(HRBaseServiceHelper serviceHelper, Long boId) {
        QFilter boidFilter = new QFilter("boid", "=", boId);
        QFilter dataStatusQfiter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus());
        // The boid and temporary-status filters are combined with and into one filter for
        // queryOne.
        return serviceHelper.queryOne("id,datastatus,modifytime,modifier,ismodify,iscurrentversion", boidFilter.and(dataStatusQfiter));
    }

    public static DynamicObject[] getNonLineTimeByBoid(HRBaseServiceHelper serviceHelper,List<Long> boId) {
        QFilter boidFilter = new QFilter("boid", "in", boId);
        // No status filter: every row for these boids is returned, whatever its datastatus.
        return serviceHelper.query("id,datastatus,modifytime,modifier,ismodify,iscurrentversion,boid", new QFilter[] {boidFilter});
    }


    public static DynamicObject getNonLineDy(HRBaseServiceHelper busiServiceHelper,long id){
        QFilter filter = new QFilter("id", "=", id);
        // Loads one row by primary key with the version-link fields sourcevid, boid and
        // hisversion.
        return busiServiceHelper.queryOne("id,datastatus,modifytime,modifier,ismodify,sourcevid,boid,hisversion",filter);
    }



    /**
     * 获取非业务生效日期正在生效dy
     * @param busiServiceHelper 历史业务实体helper
     * @param boidList bo对象主键id集合
     * @return 当前生效dy
     */
    public static DynamicObject[] getNonLineRelEffectingDy(HRBaseServiceHelper busiServiceHelper, List<Long> boidList) {
        // The filter is on id, so boidList is matched against primary keys and returns those bo
        // rows.
        QFilter filter = new QFilter("id", "in", boidList);
        return busiServiceHelper.query(
                "id,datastatus,sourcevid,modifytime,modifier,ismodify,boid",
                filter.toArray());
    }

    /**
     * 获取非业务生效日期正在生效数据
     * @param busiServiceHelper 实体帮助类
     * @param boid boid
     * @return dy
     */
    public static DynamicObject getNonLineRelCurEffectingDy(HRBaseServiceHelper busiServiceHelper, Long boid) {
        QFilter idFilter = new QFilter("id", "=", boid);
        QFilter dataStatusQfiter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
        idFilter.and(dataStatusQfiter);
        // Fetches the row with primary key boid only if its status is effective, along with enable
        // and masterid.
        return busiServiceHelper.queryOne("id,datastatus,sourcevid,modifytime,modifier,ismodify,enable,masterid", idFilter);
    }


    /**
     * 获取临时数据关联的有效数据的Dy
     */
    public static DynamicObject getCurrentDy(HRBaseServiceHelper busiServiceHelper,Long boid) {
        // Looks up by primary key, so boid is treated as the row's id.
        return busiServiceHelper.queryOne("id, masterid", boid);
    }

    public static DynamicObject getCurrentDyName(HRBaseServiceHelper serviceHelper, Long boid) {
        return serviceHelper.queryOne("name", boid);
    }

    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getNonLineRelCurEffectingDy(HRBaseServiceHelper busiServiceHelper, Set<Long> boids) {
        QFilter idFilter = new QFilter("id", "in", boids);
        QFilter dataStatusQfiter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
        // Besides the id and effective-status conditions, only rows with ismodify '0' are
        // returned.
        QFilter isModifyFilter = new QFilter("ismodify", "=", '0');
        return busiServiceHelper.query("id,datastatus,sourcevid,modifytime,modifier,ismodify,boid,enable", new QFilter[]{idFilter, dataStatusQfiter, isModifyFilter});
    }

    /**
     * 根据id查询数据  查询所有字段
     */
    public static DynamicObject getAllFieldsDy(HRBaseServiceHelper busiServiceHelper, long id) {
        // Loads every field of one row by primary key, with the long boxed for queryOne.
        return busiServiceHelper.queryOne(Long.valueOf(id));
    }


    /**
     * 根据实体编码和主键获取实体具体DynamicObject
     * @param entityNum 实体编码
     * @param id 主键
     * @return 实体数据
     */
    public static DynamicObject queryHisLineDy(String entityNum, Object id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        // loadSingle returns the full object for the given key.
        return helper.loadSingle(id);
    }

    public static DynamicObject queryHisLineDy(String entityNum, Object id, String selectedProps) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        // Like the overload above, but fetches only the comma-separated properties in
        // selectedProps.
        return helper.queryOne(selectedProps, id);
    }


    @ExcludeFromJacocoGeneratedReport
    public static Date getCurrentRowBsled(String entityNum, Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        // Reads bsed of the row with primary key pkId. If there is no such row, dy is null and the
        // next line throws.
        DynamicObject dy = helper.queryOriginalOne("bsed", pkId);
        return dy.getDate("bsed");
    }



    /**
     * 根据实体编码、bo主键和日期查询是否存在生效开始日期晚于此日期的数据
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean getEffectVersionAfterDate(String entityNum, Object boId, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        return helper.isExists(new QFilter[]{
                new QFilter("boid", "=", boId),
                new QFilter("datastatus", "not in", new String[]{"-2", "-1"}),
                new QFilter("bsed", ">", date)
        });
    }

    /**
     * 根据实体编码判断是否允许存在多条待生效数据，true允许
     *
     * @param entityNum 实体编码
     * @return 是否允许
     */
    public static boolean getAllowMultiToBeEffData(String entityNum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityevent");
        // Reads the per-entity setting from the entity-event configuration.
        DynamicObject entityConfigDy = helper.queryOriginalOne("effectdataversion", new QFilter[]{new QFilter("entity", "=", entityNum)});
        if (entityConfigDy == null) {
            // An entity with no configuration row allows several to-be-effective versions by
            // default.
            return true;
        } else {
            // With a configuration row, several are allowed only when effectdataversion equals
            // "2".
            return "2".equals(entityConfigDy.getString("effectdataversion"));
        }

    }

    /**
     * 通过唯一性校验信息获取配置信息
     *
     * @param uniqueValidatorBos 唯一性实体对象
     * @param entity             实体编码
     * @return 映射
     */
    @ExcludeFromJacocoGeneratedReport
    public static HashMap<String, String> getNameByIdentify(ArrayList<HisUniqueValidatorBo> uniqueValidatorBos, String entity) {

        ArrayList<String> fields = Lists.newArrayListWithExpectedSize(16);
        HashMap<String, String> fieldNamesMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entity).getAllFields();
        // Gathers the validation field names of every unique validator. A field named by more than
        // one validator appears more than once and just overwrites the same map entry.
        uniqueValidatorBos.forEach(bo -> {
            fields.addAll(bo.getValidation());
        });

        for (String field : fields) {
            String finalField = field;
            //如果是基础资料字段则取主字段名
            if (field.contains(".")) {
                // A dotted name such as "org.name" is looked up by its first segment "org", while
                // the map key stays the full "org.name".
                field = field.split("\\.")[0];
            }
            // A field not present in the entity metadata makes allFields.get return null, and this
            // line then throws.
            String fieldName = allFields.get(field).getDisplayName().getLocaleValue();
            fieldNamesMap.put(finalField, fieldName);
        }
        return fieldNamesMap;
    }

    public static DynamicObject[] queryOriginalArray(String entity, QFilter qFilter, String selectProperties) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        return serviceHelper.queryOriginalArray(selectProperties, qFilter.toArray());
    }

    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] queryOriginalArray(String entity, QFilter qFilter, List<String> validation) {
        // The list's toString is stripped of its brackets. For example, ["number", "name"] becomes
        // "number, name" and is selected as "id,number, name".
        String selectProperties = StringUtils.strip(validation.toString(), "[]");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        return serviceHelper.queryOriginalArray("id,"+selectProperties, qFilter.toArray());
    }

    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] queryOriginalArray(String entity, List<QFilter> qFilters, String selectProperties) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        return serviceHelper.query(selectProperties, qFilters.toArray(new QFilter[]{}), "", 20);
    }

    public static DynamicObject[] loadDynamicObjectArray(String entity, QFilter qFilter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        // Loads complete objects, not just selected fields, for rows matching the single filter.
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    public static DynamicObject queryOriginalOne(String entity, QFilter qFilter, String selectProperties) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        return serviceHelper.queryOriginalOne(selectProperties, qFilter.toArray());
    }

    /**
     * 通过实体获取对应属性
     *
     * @param uniqueValidatorBos 唯一性信息
     * @param entity             实体编码
     * @return HashMap<String, String>
     */
    @ExcludeFromJacocoGeneratedReport
    public static HashMap<String, String> getTypeByIdentify(ArrayList<HisUniqueValidatorBo> uniqueValidatorBos, String entity) {
        HashMap<String, String> map = Maps.newHashMapWithExpectedSize(16);
        ArrayList<String> identifies = Lists.newArrayListWithExpectedSize(16);
        uniqueValidatorBos.forEach(bo -> {
            identifies.addAll(bo.getValidation());
        });
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entity).getAllFields();
        for (String identify : identifies) {
            String finalIdentify = identify;
            //如果是基础资料字段则取主字段名
            if (identify.contains(".")) {
                // Same dotted-name handling as getNameByIdentify: the lookup uses the first
                // segment and the key keeps the full identifier.
                identify = identify.split("\\.")[0];
            }
            IDataEntityProperty iDataEntityProperty = allFields.get(identify);
            // Stores the simple class name of the property's Java type, which is what callers
            // compare against.
            map.put(finalIdentify, iDataEntityProperty.getPropertyType().getSimpleName());
        }
        return map;

    }

    /**
     * @Description: 获取实体与事件配置关系
     */
    public static DynamicObject[] getEntityToEventDys(List<String> entityNumberList) {
        HRBaseServiceHelper hisModelRegHelper = new HRBaseServiceHelper("hrcs_entityevent");
        LOGGER.info("hismodelImport_getEntityToEventDys entityNumberList: {}", entityNumberList);
        // Entity numbers are matched against entity.id of the entity-event configuration rows.
        QFilter qFilters = new QFilter("entity.id", "in", entityNumberList);
        return hisModelRegHelper.query("entity,evententity", qFilters.toArray());
    }

    /**
     * 创建关系，查询是否存在实体与事件的单一映射
     * @param entityNumber                实体标识
     * @return 实体与事件的映射
     */
    public static DynamicObject getEntityToEventDy(String entityNumber) {
        HRBaseServiceHelper hisModelRegHelper = new HRBaseServiceHelper("hrcs_entityevent");
        LOGGER.info("hismodelImport_getEntityToEventDys getEntityToEventDy: {}", entityNumber);
        QFilter qFilters = new QFilter("entity.id", "=", entityNumber);
        // Single-entity counterpart of getEntityToEventDys, returning one mapping row.
        return hisModelRegHelper.queryOne("entity,evententity", qFilters.toArray());
    }


    /**
     * @Description: 获取实体与应用关系
     */
    public static DynamicObject[] getEntityToAppDys(List<String> entityNumberList) {
        HRBaseServiceHelper entityobjectHelper = new HRBaseServiceHelper("bos_entityobject");
        QFilter qFilter = new QFilter("id","in",entityNumberList);
        // Each result pairs an entity id with the id of the app it belongs to.
        return entityobjectHelper.query("id,bizappid.id", qFilter.toArray());
    }

    /**
     * @Description: 获取实体与应用关系
     */
    public static DynamicObject getEntityToAppDy(String entityNumber) {
        HRBaseServiceHelper entityobjectHelper = new HRBaseServiceHelper("bos_entityobject");
        QFilter qFilter = new QFilter("id", "=", entityNumber);
        return entityobjectHelper.queryOne("id,bizappid.id", qFilter.toArray());
    }

    /**
     * @Description: 获取应用与事件关系
     */
    public static DynamicObject[] getAppDefaultEventDys(String[] appIds) {
        HRBaseServiceHelper appDefaultEventHelper = new HRBaseServiceHelper("hrcs_appdefaultevent");
        // Finds the default event configured for each app id given.
        QFilter qFilter = new QFilter("actionapp.id","in",appIds);
        return  appDefaultEventHelper.query("actionapp,evententity", qFilter.toArray());
    }

    /**
     * @Description: 获取应用与事件关系
     */
    public static DynamicObject getAppDefaultEventDy(String appId) {
        HRBaseServiceHelper appDefaultEventHelper = new HRBaseServiceHelper("hrcs_appdefaultevent");
        QFilter qFilter = new QFilter("actionapp.id", "=", appId);
        return appDefaultEventHelper.queryOne("actionapp,evententity", qFilter.toArray());
    }

    /**
     * 查询业务事件根据事件ID
     *
     * @param eventId 事件ID
     * @return 返回的对象
     */
    public static DynamicObject[] getBusEventByEventId(HRBaseServiceHelper serviceHelper, Long eventId) {
        // Either a missing helper or a missing event id returns null without querying.
        if (serviceHelper == null || eventId == null) {
            return null;
        }

        return serviceHelper.query("sourceentity,boid", new QFilter[]{new QFilter("event", "=", eventId)});
    }


    /**
     * 查询hisversion根据boIds
     *
     * @return 返回的字段
     */
    public static DynamicObject[] getVersionIdsByBoId(HRBaseServiceHelper serviceHelper, Long[] boIds) {
        if (serviceHelper == null) {
            return null;
        }

        // Only non-current history rows are returned. The current version row of each boid is left
        // out.
        return serviceHelper.query("id,boid", new QFilter[]{new QFilter("boid", "in", boIds),
                new QFilter("iscurrentversion", "=", '0')});
    }


    /**
     * 获取事件
     *
     * @param eventHelper 事件实体helper
     * @param eventId     事件Id
     * @return 事件单据
     */
    public static DynamicObject getEventById(HRBaseServiceHelper eventHelper, Long eventId) {
        QFilter eventQfilter = new QFilter("id", "=", eventId);
        return eventHelper.queryOne("id,eventtype,executeway,eventbatchtype,status,operateuser,operatedate,modifier,modifytime,createtime", eventQfilter);
    }

    /**
     * 获取事件集合
     *
     * @param eventHelper 事件实体helper
     * @param eventIds    事件Id
     * @return 事件单据
     */
    public static DynamicObject[] getEventByIds(HRBaseServiceHelper eventHelper, Set<Long> eventIds) {
        QFilter eventQfilter = new QFilter("id", "in", eventIds);
        // Results are sorted by operatedate descending, so the most recently operated event comes
        // first.
        return eventHelper.query("id,eventtype,executeway,eventbatchtype,status,operatedate",
                new QFilter[]{eventQfilter}, "operatedate desc");
    }

    /**
     * 获取当前事件关联的已执行业务事件
     *
     * @param busiEventHelper 业务事件实体helper
     * @param eventId         事件Id
     * @param entityNumber    实体标识
     * @return 业务事件的Dy集合
     */
    public static DynamicObject[] getBusiEventDys(HRBaseServiceHelper busiEventHelper, Long eventId, String entityNumber, List<Long> boIdList) {
        // Keeps only business events of this event and source entity whose status is already
        // executed.
        QFilter busiEventQfilter = new QFilter("event", "=", eventId).and(new QFilter("sourceentity", "=", entityNumber)).and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
        if (CollectionUtils.isNotEmpty(boIdList)) {
            // The boid list is de-duplicated before filtering. A null or empty list adds no boid
            // condition, so all matching business events are returned.
            List<Long> distinctBoIdList = boIdList.stream().distinct().collect(Collectors.toList());
            busiEventQfilter.and(new QFilter("boid", "in", distinctBoIdList));
        }
        return busiEventHelper.query("id,sourceentity,boid,isbusinesseventbo,status,canceledeventid,operateuser,operatedate,modifier,modifytime,event", busiEventQfilter.toArray());
    }

    /**
     * 获取业务事件关联的历史事件
     *
     * @param hisEventHelper 历史事件实体helper
     * @param busiEventIds   业务事件Id
     * @return 历史事件的Dy集合
     */
    public static DynamicObject[] getHisEventDys(HRBaseServiceHelper hisEventHelper, List<Long> busiEventIds) {
        QFilter hisEventQfilter = new QFilter("busievent", "in", busiEventIds);
        // Returns the status and dates recorded before each business event, as stored in
        // prestatus, prebsed and prebsled.
        return hisEventHelper.query("vid,busievent,prestatus,prebsed,prebsled", hisEventQfilter.toArray());
    }

    /**
     * funtion:根据来源单据Id获取附件
     *
     * @param serviceHelper 附件对应实体helper
     * @param id            附件对应实体对象的主键
     * @return 附件集合
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getAttachments(HRBaseServiceHelper serviceHelper, long id) {
        // finterid is compared as a string, so the numeric id is converted with String.valueOf.
        QFilter qfilter = new QFilter("finterid", "=", String.valueOf(id));
        return serviceHelper.query("id,fdescription,fnumber,finterid", qfilter.toArray());
    }
    /**
     * 根据boid获取实体对应的生效dy
     * @param serviceHelper 实体helper
     * @param boids boid集合
     * @return 生效dy集合
     */
    public static DynamicObject[] getBusiDysByBoid(HRBaseServiceHelper serviceHelper, List<Long> boids) {
        QFilter boidFilter = new QFilter("boid", "in", boids);
        // Returns effective rows of these boids whether or not they are flagged as the current
        // version.
        QFilter dataStatusQfiter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
        return serviceHelper.query("id,datastatus,boid,iscurrentversion,masterid", new QFilter[]{boidFilter,dataStatusQfiter});
    }


    /**
     * 根据得到的ids再去加载一次获取全字段
     * @param helper 实体帮助类
     * @param dataEntities 数据集
     * @return 加载好的数据集
     */
    public static DynamicObject[] byIdsAllFieldDys(HRBaseServiceHelper helper,DynamicObject[] dataEntities){
        // Takes just the id of each given object and reloads full objects by those keys. The input
        // must not contain nulls.
        return helper.loadDynamicObjectArray(Arrays.stream(dataEntities).map(entity->entity.get("id")).toArray());
    }

    /**
     * 获取存在的boid数据
     *
     * @param serviceHelper 实体helper
     * @return 存在的boid集合
     */
    public static Set<Long> getExistsBoId(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        // Reports which of the given boids occur in at least one row, whatever its status or
        // version flag.
        QFilter boIDFilter = new QFilter("boid", "in", boIds);
        DataSet dataSet = null;
        Set<Long> existSboId = new HashSet<>(16);
        try {
            dataSet = serviceHelper.queryDataSet(
                    HisCommonEntityRepository.class.getName() + ".getExistsBoId",
                    "boid",
                    new QFilter[]{boIDFilter}
            );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                existSboId.add(row.getLong("boid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return existSboId;
    }

    /**
     * 根据boId对应的待生效版本，判断是否生成流程实例
     */
    private static Set<Long> filterToBeConfirmBoIds(Map<Long, List<Long>> resultMap,HRBaseServiceHelper serviceHelper){
        Set<Long> boIds = Sets.newHashSetWithExpectedSize(16);
        QFilter boIDFilter = new QFilter("id", "in", resultMap.keySet());
        QFilter statusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
        // Reads which bo rows, keyed by the same ids as resultMap's boids, are themselves in the
        // to-be-effective status.
        DynamicObjectCollection boCol = serviceHelper.queryOriginalCollection("id", new QFilter[]{boIDFilter, statusFilter});
        //bo数据中待生效状态的boid集合
        Set<Long> boIdSet = boCol.stream().map(bo -> bo.getLong("id")).collect(Collectors.toSet());
        //历史数据boid为键，待生效数据为value，过滤要生成流程实例的boId
        resultMap.forEach((boId,idList)->{
            // A boid with an empty version list is never selected.
            if(idList.size()>0){
                //判断是否存在生效数据
                if (boIdSet.contains(boId) && idList.size() > 1) {
                    //如果存在并且有多条生效数据，则直接生成流程实例
                    boIds.add(boId);
                } else if (!boIdSet.contains(boId)) {
                    //如果不存在生效数据，则所有生效的生成流程实例
                    boIds.add(boId);
                }
            }
        });
        return boIds;
    }

    /**
     * 从当前bo数据中取指定boid的生效开始日期
     * @param serviceHelper bo实体处理工具类
     * @param boId 生效bo对应bo的主键
     * @return 生效开始日期
     */
    @ExcludeFromJacocoGeneratedReport
    public static Date getCurrentVersionEffStartDate(HRBaseServiceHelper serviceHelper, Long boId) {
        QFilter boIDFilter = new QFilter("boid", "=", boId);
        // Here the char '1' selects the current version row, unlike the '0' used by the history
        // lookups.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '1');

        DataSet dataSet = null;
        try {
            dataSet = serviceHelper.queryDataSet(
                    HisCommonEntityRepository.class.getName() + ".getCurrentVersionEffStartDate",
                    "bsed",
                    new QFilter[]{boIDFilter, isCurrentFilter}
            );
            // No current version row returns null. The finally block still closes the DataSet on
            // this early return.
            if (!dataSet.hasNext()) {
                return null;
            }
            Row row = dataSet.next();
            // Only the first row is read. If several rows matched, the rest are ignored.
            return row.getDate("bsed");
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 根据id获取生效终止日期
     * @param serviceHelper bo实体处理工具类
     * @param idSet pk集合
     * @return 生效终止日期
     */
    public static Map<Long, Date> getEffEndDateByIds(HRBaseServiceHelper serviceHelper, Set<Long> idSet) {
        // A missing helper returns null. idSet must not be null, because its size sets the map
        // capacity.
        if (serviceHelper == null) {
            return null;
        }
        QFilter iDFilter = new QFilter("id", "in", idSet);
        DataSet dataSet = null;
        Map<Long,Date> mapEffEndDate = new HashMap<>(idSet.size());
        try {
            dataSet =
                    serviceHelper.queryDataSet(
                            HisCommonEntityRepository.class.getName() + ".getEffEndDate",
                            "id,bsled",
                            new QFilter[]{iDFilter}
                    );
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long Id = row.getLong("id");
                Date effEndDate = row.getDate("bsled");
                // An id missing from the table has no key, while a row with an open end date maps
                // to null, so callers should use containsKey to tell the two apart.
                mapEffEndDate.put(Id, effEndDate);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return mapEffEndDate;
    }
}
