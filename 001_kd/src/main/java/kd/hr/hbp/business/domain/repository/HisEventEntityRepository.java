/*
 * Queries and deletes business-event rows through an HRBaseServiceHelper that the caller binds to
 * the right entity, mostly to decide whether data about to be removed has later events that still
 * stand. Most checks share one core filter: status equals the executed value, canceledeventid
 * equals 0, and operatedate is later than a given date. Private builders put these conditions into
 * a QFilter array that a count method and a query method both reuse, and they signal an empty or
 * unusable input with null. Other methods read an event's source entities and boids through
 * DataSets that are closed in finally blocks, and one method keeps only boids that differ from
 * their masterid.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

import org.apache.commons.collections.CollectionUtils;

public class HisEventEntityRepository {

    /**
     * Returns id and event for each row whose boid is in boIds; the entity read is whichever one
     * the helper is bound to.
     */
    public static DynamicObject[] queryBussEventByBoIds(HRBaseServiceHelper helper,Long[] boIds){
        return helper.query("id,event", new QFilter[]{new QFilter("boid", "in", boIds)});
    }


    /**
     * Selects only event from rows that belong to other boids but reference one of eventIds, so a
     * caller can see which events are still used elsewhere.
     */
    public static DynamicObject[] queryBussEventByEventIds(HRBaseServiceHelper helper,Long[] boIds,Long[] eventIds){
        return helper.query("event", new QFilter[]{new QFilter("boid", "not in", boIds),new QFilter("event","in",eventIds)});
    }


    /**
     * Deletes by boid with no check for later events; the caller decides beforehand whether
     * deletion is allowed.
     */
    public static void deleteBussEvent(HRBaseServiceHelper helper,Long[] boIds){
        helper.deleteByFilter(new QFilter[]{new QFilter("boid", "in", boIds)});
    }

    /**
     * Removes every row whose busievent field matches one of the given ids.
     */
    public static void deleteVersionEvent(HRBaseServiceHelper helper,Long[] busievent){
        helper.deleteByFilter(new QFilter[]{new QFilter("busievent", "in", busievent)});
    }

    public static void deleteEvent(HRBaseServiceHelper helper,Long[] id){
        helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", id)});
    }

    /**
     * 是否存在后置事件
     * @param busiEventHelper
     * @param sourceEntity -- 数据对象
     * @param boIds -- 待删除的数据ids
     * @param operateDate -- 删除数据的操作日期(数据的生效日期)
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean existsLaterEvent(HRBaseServiceHelper busiEventHelper, String sourceEntity, List<Long> boIds, Date operateDate){
        // Empty or null boIds returns false at once, so no "in" filter with an empty list is sent.
        if (CollectionUtils.isEmpty(boIds)) {
            return false;
        }
        // 业务事件状态为已执行,未作废,操作日期大于删除数据的操作日期
        QFilter[] qFilters = new QFilter[]{
                new QFilter("sourceentity", "=", sourceEntity),
                new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()),
                new QFilter("canceledeventid", "=", 0L),
                new QFilter("boid", "in", boIds),
                new QFilter("operatedate", ">", operateDate)};
        // The five filters are separate array elements, so all must match for isExists to return
        // true.
        return busiEventHelper.isExists(qFilters);
    }

    @ExcludeFromJacocoGeneratedReport
    private static QFilter[] getQueryLaterEventQFilter(Map<String, Set<Long>> entityBoIdMap, Date operateDate) {
        // A null return tells both callers to skip the query, and they report 0 or null.
        if (MapUtils.isEmpty(entityBoIdMap) || operateDate == null) {
            return null;
        }

        // 业务事件状态为已执行,未作废,操作日期大于删除数据的操作日期
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        // These three conditions are ANDed with the combined entity/boid condition and apply to
        // every entity group alike.
        qFilterList.add(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
        qFilterList.add(new QFilter("canceledeventid", "=", 0L));
        qFilterList.add(new QFilter("operatedate", ">", operateDate));

        // Builds one condition of the form (sourceentity=A and boid in A's ids) or (sourceentity=B
        // and boid in B's ids); e.g. {A:[1,2], B:[3]} yields two branches joined by or.
        QFilter qFilterEntityNumberAndBoId = null;
        for (Map.Entry<String, Set<Long>> entry : entityBoIdMap.entrySet()) {
            // The first map entry seeds the combined filter, and each later entry is attached to
            // it with or.
            if (qFilterEntityNumberAndBoId == null) {
                qFilterEntityNumberAndBoId = new QFilter("sourceentity", "=", entry.getKey())
                        .and(new QFilter("boid", "in", entry.getValue()));
                continue;
            }

            qFilterEntityNumberAndBoId.or(new QFilter("sourceentity", "=", entry.getKey())
                    .and(new QFilter("boid", "in", entry.getValue())));
        }
        // The entity/boid condition is added as a single element, so its or-branches as a whole
        // are ANDed with status, cancel and date.
        qFilterList.add(qFilterEntityNumberAndBoId);
        return qFilterList.toArray(new QFilter[qFilterList.size()]);
    }

    /**
     * 后置事件计数
     * @param busiEventHelper
     * @param entityBoIdMap -- 数据echo(entityNumber)以及待删除的数据ids
     * @param operateDate -- 删除数据的操作日期(业务事件的生效日期)
     *
     * @return 返回后置事件计数
     */
    @ExcludeFromJacocoGeneratedReport
    public static int queryLaterEventCount(HRBaseServiceHelper busiEventHelper, Map<String, Set<Long>> entityBoIdMap, Date operateDate) {
        QFilter[] qFilters = getQueryLaterEventQFilter(entityBoIdMap, operateDate);
        // Null filters mean an empty map or a null date, and this is reported as zero later
        // events.
        if (qFilters == null || qFilters.length == 0) {
            return 0;
        }

        // Counts against the helper's own entity name, so the helper must be bound to the
        // business-event entity.
        return busiEventHelper.count(busiEventHelper.getEntityName(), qFilters);
    }

    /**
     * 查询所有的有效的后置事件
     * @param busiEventHelper
     * @param entityBoIdMap -- 数据echo(entityNumber)以及待删除的数据ids
     * @param operateDate -- 删除数据的操作日期(业务事件的生效日期)
     *
     * @return 返回后置事件相关字段
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] queryLaterEvent(HRBaseServiceHelper busiEventHelper, Map<String, Set<Long>> entityBoIdMap, Date operateDate) {
        QFilter[] qFilters = getQueryLaterEventQFilter(entityBoIdMap, operateDate);
        // Returns null, not an empty array, when the map or date is missing, so callers must check
        // for null.
        if (qFilters == null || qFilters.length == 0) {
            return null;
        }

        // Includes id, unlike the field list in queryLaterEventByMultiEvent.
        String queryFields = "id,event,sourceentity,boid,operatedate";

        return busiEventHelper.query(queryFields, qFilters);
    }

    /**
     * 批量查询所有的有效的后置事件的QFilter
     * @param busiEventHelper -- 业务事件实体的helper
     * @param dynamicObjectsOther -- 待查询的数据对应的业务事件数据
     *
     * @return 返回后置事件的查询条件
     */
    @ExcludeFromJacocoGeneratedReport
    private static QFilter[] queryLaterEventByMultiEventQFilter(HRBaseServiceHelper busiEventHelper, DynamicObject[] dynamicObjectsOther) {
        // Each input row brings its own operatedate, so the date condition goes into each
        // or-branch instead of into a shared filter as in getQueryLaterEventQFilter.
        if (dynamicObjectsOther == null || dynamicObjectsOther.length == 0) {
            return null;
        }
        // 业务事件状态为已执行,未作废,操作日期大于删除数据的操作日期
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        qFilterList.add(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
        qFilterList.add(new QFilter("canceledeventid", "=", 0L));

        QFilter qFilterEntityNumberAndBoId = null;
        Date date;
        Long boId;
        String entityNumber;
        // Rows lacking sourceentity, a nonzero boid or operatedate are skipped; if every row is
        // skipped, null is returned at 185.
        for (DynamicObject dynamicObject : dynamicObjectsOther) {
            entityNumber = dynamicObject.getString("sourceentity");
            if (entityNumber == null) {
                continue;
            }
            boId = dynamicObject.getLong("boid");
            if (boId == null || boId == 0L) {
                continue;
            }
            date = dynamicObject.getDate("operatedate");
            if (date == null) {
                continue;
            }
            // Example: rows (A, 5, d1) and (B, 7, d2) give (sourceentity=A and boid 5 and
            // operatedate>d1) or (sourceentity=B and boid 7 and operatedate>d2).
            if (qFilterEntityNumberAndBoId == null) {
                qFilterEntityNumberAndBoId = new QFilter("sourceentity", "=", entityNumber)
                        .and(new QFilter("boid", "=", boId))
                        .and(new QFilter("operatedate", ">", date));
                continue;
            }
            qFilterEntityNumberAndBoId.or(new QFilter("sourceentity", "=", entityNumber)
                    .and(new QFilter("boid", "in", boId))
                    .and(new QFilter("operatedate", ">", date)));
        }
        if (qFilterEntityNumberAndBoId == null) {
            return null;
        }
        // The or-branches are ANDed with the executed-status and not-cancelled filters.
        qFilterList.add(qFilterEntityNumberAndBoId);
        return qFilterList.toArray(new QFilter[qFilterList.size()]);
    }

    /**
     * 批量查询所有的有效的后置事件计数
     * @param busiEventHelper -- 业务事件实体的helper
     * @param dynamicObjectsOther -- 待查询的数据对应的业务事件数据
     *
     * @return 返回后置事件计数
     */
    @ExcludeFromJacocoGeneratedReport
    public static int queryLaterEventByMultiEventCount(HRBaseServiceHelper busiEventHelper, DynamicObject[] dynamicObjectsOther) {
        // Null filters (no input rows, or none with all three fields) are reported as a count of
        // zero.
        QFilter[] qFilters = queryLaterEventByMultiEventQFilter(busiEventHelper, dynamicObjectsOther);
        if (qFilters == null) {
            return 0;
        }

        // As in queryLaterEventCount, the count runs on the helper's bound entity.
        return busiEventHelper.count(busiEventHelper.getEntityName(), qFilters);
    }

    /**
     * 批量查询所有的有效的后置事件
     * @param busiEventHelper -- 业务事件实体的helper
     * @param dynamicObjectsOther -- 待查询的数据对应的业务事件数据
     *
     * @return 返回后置事件相关字段
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] queryLaterEventByMultiEvent(HRBaseServiceHelper busiEventHelper, DynamicObject[] dynamicObjectsOther) {
        QFilter[] qFilters = queryLaterEventByMultiEventQFilter(busiEventHelper, dynamicObjectsOther);
        // Null here means the input held no usable event rows, so callers must check for null.
        if (qFilters == null) {
            return null;
        }
        // Leaves out id, unlike queryLaterEvent.
        String queryFields = "event,sourceentity,boid,operatedate";
        return busiEventHelper.query(queryFields, qFilters);
    }

    /**
     * 判断是否存在后置事件(是否其存在生效日期大于当前业务事件生效日期的业务事件,且存在事件类型为原始或沉降的业务事件;如果其对应的事件只有触发且其他类型(如行政组织冻结),则应该允许删除)
     * @param hisEventHelper
     * @param busiEventHelper
     * @param sourceEntity -- 数据对象
     * @param boIds -- 待删除的数据ids
     * @param operateDate -- 删除数据的操作日期(数据的生效日期)
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean existsPersonalLaterEvent(HRBaseServiceHelper hisEventHelper, HRBaseServiceHelper busiEventHelper,
                                          String sourceEntity, List<Long> boIds, Date operateDate) {
        // Works in two steps: busiEventHelper finds executed, uncancelled events for these boids
        // after operateDate, then hisEventHelper checks the event types those rows reference.
        if (CollectionUtils.isEmpty(boIds)) {
            return false;
        }
        // 业务事件状态为已执行,未作废,操作日期大于删除数据的操作日期
        QFilter[] qFilters = new QFilter[]{
                new QFilter("sourceentity", "=", sourceEntity),
                new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()),
                new QFilter("canceledeventid", "=", 0L),
                new QFilter("boid", "in", boIds),
                new QFilter("operatedate", ">", operateDate)};
        DynamicObject[] dynamicObjects = busiEventHelper.query("event", qFilters);
        // With no later event rows, deletion is not blocked and the second query is skipped.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }
        // 业务事件id
        Set<Long> eventIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("event")).collect(Collectors.toSet());
        // 排除其对应的事件只有触发的场景(如行政组织冻结)
        QFilter[] qFilters2 = new QFilter[]{
                new QFilter("id", "in", eventIdSet),
                new QFilter("eventtype", "!=", EventOperateEnums.EVENT_TYPE_ORIGIN_ONLY_SINK.getValue())
        };

        // True only if at least one referenced event has a type other than the origin-only-sink
        // value; if every one has that type, the result is false.
        return hisEventHelper.isExists(qFilters2);
    }


    /**
     * 获取业务事件里来源数据对象
     *
     * @param busiEventHelper
     * @param eventId -- 同业务事件的primary key
     * @return 来源数据对象
     */
    @ExcludeFromJacocoGeneratedReport
    public static Set<String> getBusiEventSourceEntites(HRBaseServiceHelper busiEventHelper, Long eventId) {
        // Reads only executed rows of the given event; the cancel field is not filtered here.
        QFilter qFilters = new QFilter("event", "=", eventId)
                .and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));

        DataSet dataSet = null;
        // Stays null when the query returns no rows, so callers get null rather than an empty set;
        // after the first row it exists even if every sourceentity is null.
        Set<String> entityNumberSet = null;
        try {
            // The class-qualified name labels this DataSet query.
            dataSet = busiEventHelper.queryDataSet(HisEventEntityRepository.class.getName() + ".getBusiEventEntitys", "sourceentity", new QFilter[]{qFilters});
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                if (entityNumberSet == null) {
                    entityNumberSet = new HashSet<>(16);
                }

                String entityNumber = (String) row.get("sourceentity");
                if (entityNumber == null) {
                    continue;
                }

                entityNumberSet.add(entityNumber);
            }

        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return entityNumberSet;
    }

    /**
     * 获取业务事件里来源数据对象及对应的boid
     *
     * @param busiEventHelper
     * @param eventId -- 同业务事件的primary key
     * @return 来源数据对象及对应的boid
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Set<Long>> getBsEventSourceEntityAndBoIds(HRBaseServiceHelper busiEventHelper, Long eventId) {
        QFilter qFilters = new QFilter("event", "=", eventId)
                .and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));

        DataSet dataSet = null;
        // Like getBusiEventSourceEntites, this stays null when no rows come back and is created on
        // the first row read.
        Map<String, Set<Long>> entityBoIdMap = null;
        try {
            dataSet = busiEventHelper.queryDataSet(HisEventEntityRepository.class.getName() + ".getBsEventSourceEntityAndBoIds",
                    "sourceentity,boid", new QFilter[]{qFilters});
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                if (entityBoIdMap == null) {
                    entityBoIdMap = Maps.newHashMapWithExpectedSize(16);
                }

                String entityNumber = (String) row.get("sourceentity");
                if (entityNumber == null) {
                    continue;
                }
                Long boId = (Long) row.get("boid");
                // 出现这种情况说明数据不正常, 跳过, 此种情况, 业务事件没有记录号 =0, 从字段类型与长度, 似乎是不能区分非法的boid
                if (boId == null || boId == 0L) {
                    continue;
                }

                // Groups boids under their source entity; a repeated boid collapses in the set.
                Set<Long> boIdSet = entityBoIdMap.get(entityNumber);
                if (boIdSet == null) {
                    boIdSet = Sets.newHashSetWithExpectedSize(16);
                    entityBoIdMap.put(entityNumber, boIdSet);
                }

                boIdSet.add(boId);
            }

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return entityBoIdMap;
    }

    /**
     * 获取业务事件里来源数据对象及对应的boid的其他业务的数量
     *
     * @param busiEventHelper
     * @param excludeidSet -- 同业务事件的primary key
     * @param idSet -- 同业务事件的primary key
     * @return 来源数据对象及对应的boid
     */
    @ExcludeFromJacocoGeneratedReport
    public static int getOtherBsEventSourceEntityAndBoIdsCount(HRBaseServiceHelper busiEventHelper, Set<Long> excludeidSet, Set<Long> idSet) {
        // Counts executed rows of the events in excludeidSet whose own id is not in idSet, i.e.
        // rows of those events other than the ones the caller already holds.
        QFilter qFilters = new QFilter("event", "in", excludeidSet)
                .and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
                        .and(new QFilter("id", "not in", idSet)));
        return busiEventHelper.count(busiEventHelper.getEntityName(), new QFilter[]{qFilters});
    }

    /**
     * 获取业务事件里来源数据对象及对应的boid的其他业务有效的来源对象
     *
     * @param busiEventHelper
     * @param excludeidSet -- 同业务事件的primary key
     * @param idSet -- 同业务事件的primary key
     * @return 来源数据对象及对应的boid
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getOtherBsEventSourceEntityAndBoIds(HRBaseServiceHelper busiEventHelper, Set<Long> excludeidSet, Set<Long> idSet) {
        // Uses the same filter as the count method and returns sourceentity, boid and operatedate,
        // the fields that queryLaterEventByMultiEvent reads from its input.
        QFilter qFilters = new QFilter("event", "in", excludeidSet)
                .and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
                        .and(new QFilter("id", "not in", idSet)));

        String queryFields = "id,event,sourceentity,boid,operatedate";
        return busiEventHelper.query(queryFields, new QFilter[]{qFilters});
    }

    /**
     * 过滤业务数据是否为A数据或者B数据
     * @param serviceHelper
     * @param boIds
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Long> filterPersonalBoIds(HRBaseServiceHelper serviceHelper, List<Long> boIds) {
        // Returns null, not an empty list, for empty input, and also when the query yields no
        // rows.
        if (CollectionUtils.isEmpty(boIds)) {
            return null;
        }

        // Only current-version rows (iscurrentversion '1') are considered.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("iscurrentversion", "=", '1'),
                new QFilter("boid", "in", boIds)};
        DataSet dataSet = null;
        List<Long> boIdList = null;
        Long boId, masterId;
        try {
            dataSet = serviceHelper.queryDataSet(HisEventEntityRepository.class.getName()+".filterPersonalBoIds","boid,masterid", qFilters);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                if (boIdList == null) {
                    boIdList = new ArrayList<>(10);
                }

                boId = row.getLong("boid");
                masterId = row.getLong("masterid");
                // 出现这种情况说明数据不正常, 跳过, 此种情况, 业务事件没有记录号 =0
                if (boId == null || boId == 0L || masterId == null || masterId == 0L || boId.equals(masterId)) {
                    continue;
                }

                boIdList.add(row.getLong("boid"));
            }

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return boIdList;
    }

    public static DynamicObject getEventTableByNumber(String eventGroupNumber) {
        // Reads the hrcs_entityevent row whose number matches and returns its event group, as the
        // entity and app lookups do.
        HRBaseServiceHelper hisModelRegHelper = new HRBaseServiceHelper("hrcs_entityevent");
        QFilter qFilter = new QFilter("number","=",eventGroupNumber);
        DynamicObject reg = hisModelRegHelper.queryOne("entity,evententity", qFilter.toArray());
        // Returns null when no registration has this number; otherwise returns the evententity
        // reference.
        return reg == null ? null : reg.getDynamicObject("evententity");
    }
}
