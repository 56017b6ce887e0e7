/*
 * Singleton repository used to refresh the data status of history versions. getQFilter picks
 * historical versions whose status is due to change today, and getNeedSyncVersion runs it through
 * getDataSet to collect the distinct boids. getJoinDataSet reads an entity unfiltered, and
 * getJoinEntityStatus joins two DataSets and groups each resulting row's status by boid.
 * getEntityMata finds base-form entities in given apps whose inherit path contains a parent
 * entity's id.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 实体数据数据状态更新案例
 *
 */
public class HisSyncDataStatusRepository {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so that other threads see
     * a fully built instance.
     */
    private volatile static HisSyncDataStatusRepository hisSyncDataStatusRepository = null;

    private static final Log LOGGER = LogFactory.getLog(HisSyncDataStatusRepository.class);


    private HisSyncDataStatusRepository() {

    }

    public static HisSyncDataStatusRepository getInstance() {
        if (hisSyncDataStatusRepository == null) {
            synchronized (HisSyncDataStatusRepository.class) {
                if (hisSyncDataStatusRepository == null) {
                    hisSyncDataStatusRepository = new HisSyncDataStatusRepository();
                }
            }
        }
        return hisSyncDataStatusRepository;
    }

    /**
     * Passed to queryDataSet in getDataSet as its final argument, limiting how many rows one
     * need-sync query fetches.
     */
    private static final int MAX_FETCH_BOID = 500000;

    /**
     * 获取需要更新状态的历史层版本
     */
    @ExcludeFromJacocoGeneratedReport
    public List<Long> getNeedSyncVersion(HRBaseServiceHelper serviceHelper) {
        // The boids go into a set, so a boid with several due versions appears only once in the
        // returned list.
        QFilter qf = getQFilter();
        Set<Long> setNeedSyncBoId = new HashSet<>(16);
        try (DataSet dataSet = getDataSet(serviceHelper, qf, "boid")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                setNeedSyncBoId.add(row.getLong("boid"));
            }
        }
        if (setNeedSyncBoId.size() == 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(setNeedSyncBoId);
    }


    /**
     * 获取连表数据状态
     */
    public Map<Long, List<Map<String, Object>>> getJoinEntityStatus(DataSet dataSet, DataSet joinDataSet, Map<String, Set<String>> conditionMap, boolean isVersion) {
        // Every left field in conditionMap is joined to each of its right fields. The joined
        // result must expose id, boid, datastatus and, when isVersion is set, hisversion. Rows are
        // grouped by boid into lists of small maps; for example, two joined rows with boid 5 give
        // 5 mapped to a two-element list. The put after getOrDefault is what stores a new list on
        // a boid's first row.
        Map<Long, List<Map<String, Object>>> joinEntityStatus = new HashMap<>(16);
        JoinDataSet join = dataSet.join(joinDataSet);
        conditionMap.forEach((key, value) ->
                value.forEach(rightProp -> join.on(key, rightProp))
        );
        if (isVersion) {
            join.select(new String[]{"id", "boid", "datastatus", "hisversion"});
        } else {
            join.select(new String[]{"id", "boid", "datastatus"});
        }
        try (DataSet finish = join.finish()) {
            while (finish.hasNext()) {
                Row row = finish.next();
                Map<String, Object> statusMap = Maps.newHashMapWithExpectedSize(16);
                statusMap.put("datastatus", row.getString("datastatus"));
                if (isVersion) {
                    statusMap.put("hisversion", row.getString("hisversion"));
                }
                statusMap.put("id", row.getLong("id"));
                Long boId = row.getLong("boid");
                List<Map<String, Object>> rowList = joinEntityStatus.getOrDefault(boId, Lists.newArrayListWithExpectedSize(10));
                rowList.add(statusMap);
                joinEntityStatus.put(boId, rowList);
            }
        }
        return joinEntityStatus;
    }


    /**
     * 获取实体元信息
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] getEntityMata(HRBaseServiceHelper metaHelper, List<String> appIds, QFilter parentFilter) {
        // Children are matched by a substring "like" on inheritpath containing the parent's id,
        // limited to the given apps and to the BaseFormModel model type.
        DynamicObject parentMeta = metaHelper.queryOne("id", parentFilter);
        String parentId = parentMeta.getString("id");
        QFilter sonFilter = new QFilter("inheritpath", "like", "%" + parentId + "%");
        sonFilter.and(new QFilter("bizapp", QCP.in, appIds));
        //过滤出基础单实体以及它的子实体
        sonFilter.and(new QFilter("modeltype", QCP.equals, "BaseFormModel"));
        return metaHelper.query(sonFilter);
    }


    /**
     * 获取状态待修改条件
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter getQFilter() {
        // Selects historical versions needing a status change as of today in the system time zone.
        // These are to-be-effective versions whose bsed is on or before today, or effective
        // versions whose bsled is before today. An effective version ending yesterday is picked
        // up; one ending today is not.
        Date today = HRDateTimeUtils.getSysTimeZoneToday();
        QFilter qf = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter beEffect = new QFilter("bsed", QCP.less_equals, today).and(new QFilter("datastatus", QCP.equals, EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()));
        QFilter inVal = new QFilter("bsled", QCP.less_than, today).and(new QFilter("datastatus", QCP.equals, EnumHisDataVersionStatus.EFFECTING.getStatus()));
        QFilter qFilter = beEffect.or(inVal);
        qf.and(qFilter);
        return qf;
    }


    public DataSet getDataSet(HRBaseServiceHelper serviceHelper, QFilter qf, String selectFields) {
        //构建过滤条件
        QFilter[] qFilters = qf == null ? new QFilter[0] : new QFilter[]{qf};

        DataSet dataSet = serviceHelper.queryDataSet(HisSyncDataStatusRepository.class.getName() + ".getNeedSyncVersion", selectFields, qFilters, null, MAX_FETCH_BOID);
        LOGGER.info("queryDyns:entityNumber：{}，qf：{}", serviceHelper.getEntityName(), qf);
        return dataSet;
    }

    public DataSet getJoinDataSet(HRBaseServiceHelper serviceHelper, String selectFields) {
        // No filter and no row cap are applied, so the join side reads the whole entity.
        DataSet dataSet = serviceHelper.queryDataSet(HisSyncDataStatusRepository.class.getName() + ".getNeedSyncVersion2", selectFields, (QFilter[]) null, null);
        LOGGER.info("getJoinDataSet:entityNumber：{}", serviceHelper.getEntityName());
        return dataSet;
    }


}
