/*
 * Finds the events recorded after a given event that touched the same data, follows the chain of
 * rows those events wrote, and reports the result grouped by event and entity. searchLaterEventApi
 * wraps searchLaterEvent in an HrApiResponse. searchLaterEvent checks the parameters and resolves
 * the event group configuration to get the event table and the business event table. It then
 * alternates between two repository lookups: the other rows written by the events found so far,
 * and the later-event rows for the rows just found. A count query runs before each lookup and adds
 * to a running total, and a total above MAX_DATA_COUNT stops the search. After three levels,
 * recursionCalcMoreData continues the expansion and shares the result list, the exclusion id set
 * and the count held on the result BO; buildAndValidateResult then groups and enriches the rows
 * and rejects any later event whose execute way is "0".
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventBO;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventEntityBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class HisModelEventSearchService {
    private static final Log LOGGER = LogFactory.getLog(HisModelEventSearchService.class);

    /**
     * 事务变动的实体数量上限
     */
    private static final int MAX_ENTITY_NUM = 60;

    /**
     * 允许递归查找的深度
     */
    private static final int MAX_DEPTH = 5;

    /**
     * 可接受的查询数据行数上限，超出后停止计算并返回错误
     */
    private static final int MAX_DATA_COUNT = 2000;

    /**
     * 事件ID和实体编码的拼组key分隔符
     */
    private static final String KEY_SEPARATOR = "-##-";

    /**
     * Private so the only instance comes from getInstance.
     */
    private HisModelEventSearchService() {
    }

    /**
     * Volatile so a thread reading this field outside the lock in getInstance sees a fully
     * constructed instance.
     */
    private static volatile HisModelEventSearchService service = null;

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two racing threads from both constructing one.
     */
    public static HisModelEventSearchService getInstance() {
        if (service == null) {
            synchronized (HisModelEventSearchService.class) {
                if (service == null) {
                    service = new HisModelEventSearchService();
                }
            }
        }
        return service;
    }

    /**
     * Turns the BO into an API response. On failure the response gets the FAIL code and
     * baseValidateResult as its message, and its data still holds the BO's later-event list, which
     * buildAndValidateResult fills in the automatic-event case. The success branch forwards only
     * the list, so a message set alongside success, such as the "this event is the latest" text,
     * does not reach the caller.
     */
    @ExcludeFromJacocoGeneratedReport
    public HrApiResponse<HisSearchLaterEventResult> searchLaterEventApi(HisSearchLaterEventParam hisSearchLaterEventParam) {
        try {
            HisSearchLaterEventBO hisSearchLaterEventBO = searchLaterEvent(hisSearchLaterEventParam);
            if (!hisSearchLaterEventBO.isSuccess()) {
                HrApiResponse hrApiResponse = new HrApiResponse();
                hrApiResponse.setSuccess(false);
                hrApiResponse.setCode(EnumResponseCode.FAIL.getCode());
                hrApiResponse.setErrorMessage(hisSearchLaterEventBO.getBaseValidateResult());
                HisSearchLaterEventResult failEventResult = new HisSearchLaterEventResult();
                failEventResult.setLaterEventBoList(hisSearchLaterEventBO.getLaterEventBoList());
                hrApiResponse.setData(failEventResult);
                return hrApiResponse;
            }
            HisSearchLaterEventResult hisSearchLaterEventResult = new HisSearchLaterEventResult();
            hisSearchLaterEventResult.setLaterEventBoList(hisSearchLaterEventBO.getLaterEventBoList());
            return HrApiResponse.success(hisSearchLaterEventResult);
        } catch (Exception ex) {
            // Logs only the message at info level. A KDBizException's message is returned as it
            // is; any other exception is replaced by a localized generic "unknown error, contact
            // the administrator" text.
            LOGGER.info("searchLaterEventApi error:" + ex.getMessage());
            if (ex instanceof KDBizException) {
                return HrApiResponse.fail(ex.getMessage());
            } else {
                String errorMessage = ResManager.loadKDString("未知错误，请联系管理员。", "HisModelEventSearchService_15", "hrmp-hbp-business");
                return HrApiResponse.fail(errorMessage);
            }
        }
    }

    /**
     * Runs the checks in a fixed order, and each failing check returns at once with only
     * baseValidateResult set: parameters, event group, event table config, the event itself and
     * its revocation status, business event table config, changed entities, and then the row-count
     * limits. Each later step needs the earlier ones: for example, the event row must be loaded
     * before its operatedate can serve as the cut-off for the "later" queries.
     */
    @ExcludeFromJacocoGeneratedReport
    public HisSearchLaterEventBO searchLaterEvent(HisSearchLaterEventParam hisSearchLaterEventParam) {
        HisSearchLaterEventBO hisSearchLaterEventBO = new HisSearchLaterEventBO();
        if (Objects.isNull(hisSearchLaterEventParam)) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("参数不能为空。", "HisModelEventSearchService_1", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        String result = validateParams(hisSearchLaterEventParam);
        if (StringUtils.isNotEmpty(result)) {
            hisSearchLaterEventBO.setBaseValidateResult(result);
            return hisSearchLaterEventBO;
        }
        // Returns null when none of the three lookup keys resolves, which is reported here as
        // "event group not found".
        DynamicObject eventGroupConfigDy = getEventTableByNumber(hisSearchLaterEventParam);
        if (eventGroupConfigDy == null) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("通过传参找不到事务组数据。", "HisModelEventSearchService_2", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        Long eventId = hisSearchLaterEventParam.getEventId();
        // The event table number builds eventHelper, which loads this event here and later loads
        // the headers of every collected later event in transformMapData.
        DynamicObject eventTableConfigDy = eventGroupConfigDy.getDynamicObject("evententity");
        if (eventTableConfigDy == null) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("找不到事务表配置。", "HisModelEventSearchService_3", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        String eventTableNumber = eventTableConfigDy.getString("number");
        if (StringUtils.isEmpty(eventTableNumber)) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("找不到事务表配置。", "HisModelEventSearchService_3", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventTableNumber);
        DynamicObject eventDy = HisCommonEntityRepository.getEventById(eventHelper, eventId);
        if (eventDy == null) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("查不到此事务ID。", "HisModelEventSearchService_4", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        // A revoked event is rejected before any later-event search runs.
        if (EventOperateEnums.EVENT_STATUS_ALREADY_REVOCATION.getValue().equals(eventDy.get("status"))) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("该事务已被撤销。", "HisModelEventSearchService_5", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        DynamicObject busiEventTableConfigDy = eventGroupConfigDy.getDynamicObject("busevententity");
        if (busiEventTableConfigDy == null) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("找不到业务事务表配置。", "HisModelEventSearchService_6", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        String busiEventTableNumber = busiEventTableConfigDy.getString("number");
        if (StringUtils.isEmpty(busiEventTableNumber)) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("找不到业务事务表配置。", "HisModelEventSearchService_6", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        // 查询该事务变动的实体编码及对应的数据ID
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(busiEventTableNumber);
        // Keys are source entity numbers and values are the data ids this event changed in that
        // entity; both the count and row queries below take this map.
        Map<String, Set<Long>> entityBoIdMap = HisEventEntityRepository.getBsEventSourceEntityAndBoIds(busiEventHelper, eventId);
        if (MapUtils.isEmpty(entityBoIdMap)) {
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("找不到该事务更新的实体数据。", "HisModelEventSearchService_7", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        // The limit is on distinct entities, not ids: 60 entities pass, 61 are rejected, whatever
        // the number of ids each holds.
        if (entityBoIdMap.size() > MAX_ENTITY_NUM) {
            String errorMessage = String.format(ResManager.loadKDString("该事务的变动的实体数量超出最大计算长度：%s。", "HisModelEventSearchService_8", "hrmp-hbp-business"), MAX_ENTITY_NUM);
            hisSearchLaterEventBO.setBaseValidateResult(errorMessage);
            return hisSearchLaterEventBO;
        }
        // This event's operate date is the cut-off that the first later-event count and query are
        // given.
        Date operateDate = eventDy.getDate("operatedate");
        // 先查询更晚事务的数据行数，超出上限则不再计算
        int dataCount = HisEventEntityRepository.queryLaterEventCount(busiEventHelper, entityBoIdMap, operateDate);
        if (dataCount > MAX_DATA_COUNT) {
            return buildErrorForMaxCount();
        }
        // 首次查询更晚事务
        DynamicObject[] dynamicObjects = HisEventEntityRepository.queryLaterEvent(busiEventHelper, entityBoIdMap, operateDate);
        // No later rows counts as success; the message set with success=true is informational, not
        // an error.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // 找不到更晚的事务
            hisSearchLaterEventBO.setSuccess(true);
            hisSearchLaterEventBO.setBaseValidateResult(ResManager.loadKDString("该事务即最新事务。", "HisModelEventSearchService_9", "hrmp-hbp-business"));
            return hisSearchLaterEventBO;
        }
        List<DynamicObject> dynamicObjectResult = Lists.newArrayListWithExpectedSize(10);
        dynamicObjectResult.addAll(Arrays.asList(dynamicObjects));
        // 更晚事务的事务ID
        Set<Long> newEventIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("event")).collect(Collectors.toSet());
        Set<Long> excludeIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // 查询这些更晚事务产生的其他数据行，排除已查到的行
        dataCount += HisEventEntityRepository.getOtherBsEventSourceEntityAndBoIdsCount(busiEventHelper, newEventIdSet, excludeIdSet);
        if (dataCount > MAX_DATA_COUNT) {
            return buildErrorForMaxCount();
        }
        DynamicObject[] dynamicObjectsOther = HisEventEntityRepository.getOtherBsEventSourceEntityAndBoIds(busiEventHelper, newEventIdSet, excludeIdSet);
        if (dynamicObjectsOther == null || dynamicObjectsOther.length == 0) {
            // 没找到，更晚事务就是已查到的数据
            return buildAndValidateResult(dynamicObjectResult, eventHelper);
        }
        // Appends at the end, so the list keeps discovery order: first-level rows, then sibling
        // rows, then the deeper levels.
        dynamicObjectResult.addAll(dynamicObjectResult.size(), Arrays.asList(dynamicObjectsOther));
        // 查询其他的事务，并校验数量是否超出。
        dataCount += HisEventEntityRepository.queryLaterEventByMultiEventCount(busiEventHelper, dynamicObjectsOther);
        if (dataCount > MAX_DATA_COUNT) {
            return buildErrorForMaxCount();
        }
        DynamicObject[] dynamicObjectsMore = HisEventEntityRepository.queryLaterEventByMultiEvent(busiEventHelper, dynamicObjectsOther);
        if (dynamicObjectsMore == null || dynamicObjectsMore.length == 0) {
            // 没找到
            return buildAndValidateResult(dynamicObjectResult, eventHelper);
        }
        // 触发了后续更多的事务
        hisSearchLaterEventBO.setDataCount(dataCount);
        // Depth starts at 0. The recursion appends to dynamicObjectResult and grows excludeIdSet
        // in place, so both hold every level once it returns.
        recursionCalcMoreData(hisSearchLaterEventBO, busiEventHelper, dynamicObjectsMore, 0, dynamicObjectResult, excludeIdSet);
        // The recursion reports failure only by setting baseValidateResult, either for the row
        // limit or for the depth limit.
        if (StringUtils.isNotEmpty(hisSearchLaterEventBO.getBaseValidateResult())) {
            // 说明校验失败了，直接返回
            return hisSearchLaterEventBO;
        }
        // buildAndValidateResult builds a new BO, so the dataCount gathered on
        // hisSearchLaterEventBO is not carried into the returned result.
        return buildAndValidateResult(dynamicObjectResult, eventHelper);
    }

    /**
     * Returns a fresh BO carrying only the localized limit message with MAX_DATA_COUNT filled in;
     * success and the later-event list are left unset.
     */
    @ExcludeFromJacocoGeneratedReport
    private HisSearchLaterEventBO buildErrorForMaxCount() {
        String errorMessage = String.format(ResManager.loadKDString("查询的数据行超出长度：%s。", "HisModelEventSearchService_10", "hrmp-hbp-business"), MAX_DATA_COUNT);
        HisSearchLaterEventBO hisSearchLaterEventBO = new HisSearchLaterEventBO();
        hisSearchLaterEventBO.setBaseValidateResult(errorMessage);
        return hisSearchLaterEventBO;
    }

    /**
     * Groups the collected rows into LaterEventBo objects and then scans them for an execute way
     * of "0". The message text describes such events as automatic, triggered by a scheduled task,
     * and forbids revocation. If any exist, the result fails with their ids listed but still
     * carries the full list; otherwise it succeeds with the list.
     */
    @ExcludeFromJacocoGeneratedReport
    private HisSearchLaterEventBO buildAndValidateResult(List<DynamicObject> dynamicObjectResult, HRBaseServiceHelper eventHelper) {
        HisSearchLaterEventBO hisSearchLaterEventBO = new HisSearchLaterEventBO();
        LaterEventBo[] laterEventBos = transformMapData(dynamicObjectResult, eventHelper);
        List<Long> eventIdList = Lists.newArrayListWithExpectedSize(10);
        for (LaterEventBo laterEventBo : laterEventBos) {
            String executeWay = laterEventBo.getExecuteWay();
            Long eventId = laterEventBo.getEventId();
            if ("0".equals(executeWay)) {
                eventIdList.add(eventId);
            }
        }
        if (CollectionUtils.isNotEmpty(eventIdList)) {
            hisSearchLaterEventBO.setSuccess(false);
            StringBuilder sb = new StringBuilder();
            for (Long eventId : eventIdList) {
                sb.append(eventId).append(",");
            }
            // Drops the trailing comma: ids 101 and 102 build "101,102," and become "101,102".
            String errorEventId = sb.substring(0, sb.length() - 1);
            String errorMessage = String.format(ResManager.loadKDString("更晚事务存在事务类型为自动事务（定时任务触发），不允许撤销：事务ID:%s。", "HisModelEventSearchService_11", "hrmp-hbp-business"), errorEventId);
            hisSearchLaterEventBO.setSuccess(false);
            hisSearchLaterEventBO.setBaseValidateResult(errorMessage);
            hisSearchLaterEventBO.setLaterEventBoList(laterEventBos);
            return hisSearchLaterEventBO;
        } else {
            hisSearchLaterEventBO.setSuccess(true);
            hisSearchLaterEventBO.setLaterEventBoList(laterEventBos);
            return hisSearchLaterEventBO;
        }
    }

    /**
     * Handles one further level and repeats the three-step pattern of searchLaterEvent. It appends
     * the later rows it was given, then counts and fetches the sibling rows their events wrote,
     * then counts and fetches the later rows reached through those siblings. Any empty step ends
     * the chain without error.
     */
    @ExcludeFromJacocoGeneratedReport
    private void recursionCalcMoreData(HisSearchLaterEventBO hisSearchLaterEventBO, HRBaseServiceHelper busiEventHelper, DynamicObject[] dynamicObjectsMore,
        int currentDepth, List<DynamicObject> dynamicObjectResult, Set<Long> excludeIdSet) {
        if (dynamicObjectsMore == null || dynamicObjectsMore.length == 0) {
            return;
        }
        dynamicObjectResult.addAll(dynamicObjectResult.size(), Arrays.asList(dynamicObjectsMore));
        Set<Long> newEventIdSet = Arrays.stream(dynamicObjectsMore).map(dy -> dy.getLong("event")).collect(Collectors.toSet());
        Set<Long> idSet = Arrays.stream(dynamicObjectsMore).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // The shared exclusion set grows with each level's row ids, so this and deeper sibling
        // queries skip them.
        excludeIdSet.addAll(idSet);
        // Adds this level's sibling count to the total carried on the BO before fetching, so an
        // overflow stops before the rows are loaded.
        hisSearchLaterEventBO.setDataCount(hisSearchLaterEventBO.getDataCount() +
            HisEventEntityRepository.getOtherBsEventSourceEntityAndBoIdsCount(busiEventHelper, newEventIdSet, excludeIdSet));
        if (hisSearchLaterEventBO.getDataCount() > MAX_DATA_COUNT) {
            String errorMsg = String.format(ResManager.loadKDString("查询的数据行超出长度：%s。", "HisModelEventSearchService_10", "hrmp-hbp-business"), MAX_DATA_COUNT);
            hisSearchLaterEventBO.setBaseValidateResult(errorMsg);
            return;
        }
        DynamicObject[] dynamicObjectsOther = HisEventEntityRepository.getOtherBsEventSourceEntityAndBoIds(busiEventHelper, newEventIdSet, excludeIdSet);
        if (dynamicObjectsOther == null || dynamicObjectsOther.length == 0) {
            return;
        }
        dynamicObjectResult.addAll(dynamicObjectResult.size(), Arrays.asList(dynamicObjectsOther));
        // The second count at this level, for later rows reached through the siblings, is checked
        // against the same cumulative limit.
        hisSearchLaterEventBO.setDataCount(hisSearchLaterEventBO.getDataCount() +
            HisEventEntityRepository.queryLaterEventByMultiEventCount(busiEventHelper, dynamicObjectsOther));
        if (hisSearchLaterEventBO.getDataCount() > MAX_DATA_COUNT) {
            String errorMsg = String.format(ResManager.loadKDString("查询的数据行超出长度：%s。", "HisModelEventSearchService_10", "hrmp-hbp-business"), MAX_DATA_COUNT);
            hisSearchLaterEventBO.setBaseValidateResult(errorMsg);
            return;
        }
        dynamicObjectsMore = HisEventEntityRepository.queryLaterEventByMultiEvent(busiEventHelper, dynamicObjectsOther);
        if (dynamicObjectsMore == null || dynamicObjectsMore.length == 0) {
            return;
        }
        // Calls run at depths 0, 1, 2, 3 and 4; at depth 4, 4 < MAX_DEPTH - 1 is false. If that
        // fifth call still finds further later rows, they are not appended, and the search reports
        // the depth error instead.
        if (currentDepth < MAX_DEPTH - 1) {
            // 递归深度小于最大值，继续
            recursionCalcMoreData(hisSearchLaterEventBO, busiEventHelper, dynamicObjectsMore, currentDepth + 1, dynamicObjectResult, excludeIdSet);
        } else {
            if (dynamicObjectsOther != null && dynamicObjectsOther.length > 0) {
                // 达到最大递归深度且仍有数据，记录错误信息
                String errorMessage =
                    String.format(ResManager.loadKDString("计算失败，事务关联影响的数据层级太深，计算更晚事务超出递归深度：%s。"
                        , "HisModelEventSearchService_12", "hrmp-hbp-business"), MAX_DEPTH);
                hisSearchLaterEventBO.setBaseValidateResult(errorMessage);
            }
        }
    }

    /**
     * Returns null in three cases: an empty row list, no row passing the field checks in
     * buildMapData, or no event headers found for the grouped event ids. Otherwise it builds the
     * per-event and per-event-entity maps, links them, then reads event headers through
     * eventHelper.
     */
    @ExcludeFromJacocoGeneratedReport
    private LaterEventBo[] transformMapData(List<DynamicObject> dynamicObjectResult, HRBaseServiceHelper eventHelper) {
        if (CollectionUtils.isEmpty(dynamicObjectResult)) {
            return null;
        }
        Map<Long, LaterEventBo> laterEventBoMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, LaterEventEntityBo> laterEventEntityBoMap = Maps.newHashMapWithExpectedSize(16);
        buildMapData(laterEventEntityBoMap, laterEventBoMap, dynamicObjectResult);
        if (MapUtils.isEmpty(laterEventEntityBoMap) || MapUtils.isEmpty(laterEventBoMap)) {
            return null;
        }
        // Runs after buildMapData because it attaches entity groups to the LaterEventBo objects
        // that buildMapData created.
        fillEntityData(laterEventEntityBoMap, laterEventBoMap);
        Set<Long> eventIdSet = laterEventBoMap.keySet();
        // The key set of laterEventBoMap is the set of distinct later event ids, so each event
        // header is requested once.
        DynamicObject[] eventDys = HisCommonEntityRepository.getEventByIds(eventHelper, eventIdSet);
        if (eventDys == null || eventDys.length == 0) {
            return null;
        }
        return fillEventData(eventDys, laterEventBoMap);
    }

    /**
     * Fills both maps in one pass. laterEventBoMap maps event id to LaterEventBo;
     * laterEventEntityBoMap maps an "eventId-##-entityNumber" key to that entity's data ids. A row
     * missing its event, source entity, operate date or boid, or holding a zero id, is skipped.
     */
    @ExcludeFromJacocoGeneratedReport
    private void buildMapData(Map<String, LaterEventEntityBo> laterEventEntityBoMap, Map<Long, LaterEventBo> laterEventBoMap, List<DynamicObject> dynamicObjectResult) {
        for (DynamicObject dynamicObject : dynamicObjectResult) {
            Long eventId = dynamicObject.getLong("event");
            if (eventId == null || eventId == 0L) {
                continue;
            }
            String entityNumber = dynamicObject.getString("sourceentity");
            if (StringUtils.isEmpty(entityNumber)) {
                continue;
            }
            Date operateDate = dynamicObject.getDate("operatedate");
            if (operateDate == null) {
                continue;
            }
            Long boId = dynamicObject.getLong("boid");
            if (boId == null || boId == 0L) {
                continue;
            }
            LaterEventBo laterEventBo = laterEventBoMap.get(eventId);
            if (laterEventBo == null) {
                laterEventBo = new LaterEventBo();
                laterEventBoMap.put(eventId, laterEventBo);
            }
            laterEventBo.setEventId(eventId);
            // When an event has several rows, the last row's operate date wins here, but
            // fillEventData later overwrites it with the event header's date.
            laterEventBo.setOperateDate(operateDate);
            // For example, event 1001 and entity number abc give the key "1001-##-abc", so rows of
            // one event on one entity share a single LaterEventEntityBo.
            String eventIdAndEntityNumber = eventId + KEY_SEPARATOR + entityNumber;
            LaterEventEntityBo laterEventEntityBo = laterEventEntityBoMap.get(eventIdAndEntityNumber);
            if (laterEventEntityBo == null) {
                laterEventEntityBo = new LaterEventEntityBo();
                laterEventEntityBo.setEntityNumber(entityNumber);
                laterEventEntityBoMap.put(eventIdAndEntityNumber, laterEventEntityBo);
            }
            List<Long> boIdList = laterEventEntityBo.getBoIdList();
            if (boIdList == null) {
                boIdList = Lists.newArrayListWithExpectedSize(10);
                laterEventEntityBo.setBoIdList(boIdList);
            }
            // The list is not deduplicated, so a boid appearing in two rows of the same event and
            // entity is added twice.
            boIdList.add(boId);
        }
    }

    /**
     * Attaches each entity group to its event by parsing the event id back out of the composite
     * key. Groups whose key does not split into exactly two parts, or whose id does not parse to a
     * non-zero long with a matching LaterEventBo, are skipped. Iteration is over a HashMap, so the
     * order of entities within an event is not defined.
     */
    @ExcludeFromJacocoGeneratedReport
    private void fillEntityData(Map<String, LaterEventEntityBo> laterEventEntityBoMap, Map<Long, LaterEventBo> laterEventBoMap) {
        for (Map.Entry<String, LaterEventEntityBo> entry : laterEventEntityBoMap.entrySet()) {
            String key = entry.getKey();
            // split takes a regular expression, and "-##-" has no special characters there.
            // "1001-##-abc" gives ["1001", "abc"]; an entity number that itself contains the
            // separator gives more than two parts, and the group is dropped.
            String[] keys = key.split(KEY_SEPARATOR);
            if (keys == null || keys.length != 2) {
                continue;
            }
            String strEventId = keys[0];
            if (StringUtils.isEmpty(strEventId)) {
                continue;
            }
            Long eventId;
            try {
                eventId = Long.valueOf(strEventId);
            } catch (Exception ex) {
                // 事务ID无法解析，跳过
                continue;
            }
            if (eventId == null || eventId == 0L) {
                continue;
            }
            LaterEventBo laterEventBo = laterEventBoMap.get(eventId);
            if (laterEventBo == null) {
                continue;
            }
            List<LaterEventEntityBo> laterEventEntityBoList = laterEventBo.getLaterEventEntityBoList();
            if (laterEventEntityBoList == null) {
                laterEventEntityBoList = Lists.newArrayListWithExpectedSize(10);
                laterEventBo.setLaterEventEntityBoList(laterEventEntityBoList);
            }
            laterEventEntityBoList.add(entry.getValue());
        }
    }

    /**
     * Copies the event header fields onto the matching LaterEventBo. The result follows the order
     * of eventDys, and headers with no matching entry are skipped. Returns null when no header
     * matches, so buildAndValidateResult receives the same value as in the other empty cases of
     * transformMapData.
     */
    @ExcludeFromJacocoGeneratedReport
    private LaterEventBo[] fillEventData(DynamicObject[] eventDys, Map<Long, LaterEventBo> laterEventBoMap) {
        List<LaterEventBo> laterEventBoList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject dynamicObject : eventDys) {
            Long eventId = dynamicObject.getLong("id");
            LaterEventBo laterEventBo = laterEventBoMap.get(eventId);
            if (laterEventBo != null) {
                String eventType = dynamicObject.getString("eventtype");
                laterEventBo.setEventType(eventType);
                String executeWay = dynamicObject.getString("executeway");
                laterEventBo.setExecuteWay(executeWay);
                String eventbatchType = dynamicObject.getString("eventbatchtype");
                laterEventBo.setEventBatchType(eventbatchType);
                String status = dynamicObject.getString("status");
                laterEventBo.setStatus(status);
                // The header's operate date replaces the one taken from the business rows in
                // buildMapData.
                Date operateDate = dynamicObject.getDate("operatedate");
                laterEventBo.setOperateDate(operateDate);
                laterEventBoList.add(laterEventBo);
            }
        }
        if (CollectionUtils.isEmpty(laterEventBoList)) {
            return null;
        }
        return laterEventBoList.toArray(new LaterEventBo[laterEventBoList.size()]);
    }

    /**
     * Tries the keys in a fixed order: event group number, then registered entity number, then
     * registered app id. Each is checked only for null, so the first non-null field decides the
     * lookup, even if a later field would also resolve. Returns null when all three are null or
     * the app has no default event record.
     */
    @ExcludeFromJacocoGeneratedReport
    private DynamicObject getEventTableByNumber(HisSearchLaterEventParam hisSearchLaterEventParam) {
        String eventGroupNumber = hisSearchLaterEventParam.getEventGroupNumber();
        if (eventGroupNumber != null) {
            return HisEventEntityRepository.getEventTableByNumber(eventGroupNumber);
        }
        String entityNumber = hisSearchLaterEventParam.getResisterEventGroupEntityNumber();
        if (entityNumber != null) {
            return HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        }
        String appId = hisSearchLaterEventParam.getResisterEventGroupAppId();
        if (appId != null) {
            DynamicObject dyAppEvent = HisCommonEntityRepository.getAppDefaultEventDy(appId);
            if (!HRObjectUtils.isEmpty(dyAppEvent)) {
                // For the app route, the evententity reference of the app's default event record
                // is what is returned and used as the group configuration.
                return dyAppEvent.getDynamicObject("evententity");
            }
        }
        return null;
    }

    /**
     * Returns null when the parameters are acceptable and a localized message otherwise;
     * searchLaterEvent treats any non-empty return as a failure.
     */
    @ExcludeFromJacocoGeneratedReport
    private String validateParams(HisSearchLaterEventParam hisSearchLaterEventParam) {
        Long eventId = hisSearchLaterEventParam.getEventId();
        // A null or zero event id is rejected; the zero comparison unboxes the Long, so the null
        // check must run first.
        if (Objects.isNull(eventId) || eventId == 0) {
            return ResManager.loadKDString("事务ID为空。", "HisModelEventSearchService_13", "hrmp-hbp-business");
        }
        String eventGroupNumber = hisSearchLaterEventParam.getEventGroupNumber();
        String resisterEventGroupAppId = hisSearchLaterEventParam.getResisterEventGroupAppId();
        String resisterEventGroupEntityNumber = hisSearchLaterEventParam.getResisterEventGroupEntityNumber();
        // StringUtils.isEmpty treats null and "" alike, so at least one of the three keys must be
        // non-empty for the search to proceed.
        if (StringUtils.isEmpty(eventGroupNumber) && StringUtils.isEmpty(resisterEventGroupAppId) && StringUtils.isEmpty(resisterEventGroupEntityNumber)) {
            return ResManager.loadKDString(
                "事务组编码(eventGroupNumber)、注册了事务组的应用ID(resisterEventGroupAppId)、注册了事务组的实体编码(resisterEventGroupEntityNumber)，至少一个值不为空。",
                "HisModelEventSearchService_14", "hrmp-hbp-business");
        }
        return null;
    }
}
