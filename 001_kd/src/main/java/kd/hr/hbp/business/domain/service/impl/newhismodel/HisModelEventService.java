/*
 * Records history-model events and reverses them. saveEvent finds, for each entity, either the
 * entity's own registered event group or its application's default one, and validates the request.
 * It then builds event, business-event and history-event rows in one map keyed by table entity
 * number and saves each table's collection at the end. revocationEvent checks the request and the
 * stored event, and validates every listed entity before changing business data. It then restores
 * each affected version from the before-values kept in history-event rows, rewrites current rows,
 * adds business-event and history-event rows under a new revocation event id, updates the event
 * row and copies attachments back. The class keeps no instance state; data moves between the
 * private methods as parameters and shared maps.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.repository.HisPersonalDataRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.EventGroupService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisModelEventService;
import kd.hr.hbp.business.domain.util.HisNonLineSyncUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Only static fields exist here, so instances made by getInstance and by the public constructor
 * behave the same; every request's data travels through method parameters and local maps.
 */
public class HisModelEventService implements IHisModelEventService {
    private static final Log LOGGER = LogFactory.getLog(HisModelEventService.class);

    /**
     * Declared volatile so that the double-checked locking in getInstance cannot hand another
     * thread a reference to an object that is not fully constructed.
     */
    private static volatile HisModelEventService hisModelEventService = null;

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * class lock, stops two threads that both saw null from each creating an instance.
     */
    public static HisModelEventService getInstance() {
        if (hisModelEventService == null) {
            synchronized (HisModelEventService.class) {
                if (hisModelEventService == null) {
                    hisModelEventService = new HisModelEventService();
                }
            }
        }
        return hisModelEventService;
    }

    /**
     * Public as well, so callers may create their own instance instead of using the shared one;
     * with no instance fields, the result is the same.
     */
    public HisModelEventService() {
    }

    /**
     * A null request or an empty business list returns without error and writes nothing. Otherwise
     * the three lookups below are made once for the whole request. Validation then runs over all
     * business objects before handleEventObject builds any row, so a missing event group or a
     * repeated boid stops the call before anything is saved.
     */
    @Override
    public void saveEvent(HisTransBo hisTransBo) {
        //初始化数据
        if (Objects.isNull(hisTransBo)) {
            return;
        }
        List<HisTransBusinessBo> listHisTransBusinessBo = hisTransBo.getListHisTransBusinessBo();
        // A size below one is the empty case, handled like null.
        if (Objects.isNull(listHisTransBusinessBo) || listHisTransBusinessBo.size() < 1) {
            return;
        }
        // Blank entity numbers are dropped here and duplicates are collapsed; a blank entity still
        // reaches validateParamBo, which rejects it.
        List<String> entityNumberList = getEntityNumber(hisTransBo);
        // Maps each entity number to the event-group row the entity registered; entities without
        // one are looked up later through their application.
        Map<String, DynamicObject> entityEventMap = EventGroupService.getInstance().getEntityToEventMap(entityNumberList);
        Map<String, String> entityAppMap = EventGroupService.getInstance().getEntityToAppMap(entityNumberList);
        // Built from the entity-to-application map, so each application id there can resolve to
        // its default event-group row; handleEventObject falls back to it when the entity map has
        // no usable entry.
        Map<String, DynamicObject> appDefaultEventMap = EventGroupService.getInstance().getAppDefaultEventMap(entityAppMap);
        //校验数据是否合法
        validateParamBo(hisTransBo, entityEventMap, appDefaultEventMap, entityAppMap);
        //依次处理事务对象
        handleEventObject(hisTransBo, entityEventMap, appDefaultEventMap, entityAppMap);

    }

    /**
     * Public entry for revocation; every failure inside, including validation errors, comes back
     * as a KDBizException wrapped by revocationPartOrAllEvent.
     */
    @Override
    public void revocationEvent(HisTransRevocationListBo hisTransRevocationListBo) {
        revocationPartOrAllEvent(hisTransRevocationListBo);
    }

    /**
     * Checks the request, loads the event-group configuration and the event row, and then
     * validates each listed entity. After that it restores versions per entity, updates the event
     * table and adjusts attachments. Any exception thrown anywhere in this sequence, including the
     * business exceptions raised by the checks, is logged and rethrown with its message inside the
     * "事务撤销失败:%s" text. A caller therefore sees the inner message with that prefix.
     */
    private void revocationPartOrAllEvent(HisTransRevocationListBo hisTransRevocationListBo) {
        try {
            // 层层校验
            if (Objects.isNull(hisTransRevocationListBo)) {
                throw new KDBizException(ResManager.loadKDString("事务撤销参数不能为空", "HisModelEvent_10",
                        "hrmp-hbp-business", new Object[0]));
            }
            // Runs before any lookup so that a missing event id, or a request with no event-group
            // number, application id or entity number, fails before the database is read.
            validateParams(hisTransRevocationListBo);
            //获取事务组配置的全部数据
            DynamicObject eventGroupConfigDy = EventGroupService.getInstance().getEventTableByNumber(hisTransRevocationListBo);
            if (eventGroupConfigDy == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("通过传参找不到事务组数据。", "HisModelEvent_21",
                        "hrmp-hbp-business", new Object[0])));
            }
            // Read again from the request here; validateParams has already rejected null and zero.
            Long eventId = EventGroupService.getInstance().getEventId(hisTransRevocationListBo);
            // The event-table configuration row; its number is the entity name of the table that
            // holds the event row itself.
            DynamicObject eventTableConfigDy = eventGroupConfigDy.getDynamicObject("evententity");
            //获取每个单据实体boid数据
            Map<String, List<Long>> entityNumberToBoidListMaps = new HashMap<>(16);
            String eventTableNumber = eventTableConfigDy.getString("number");
            HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventTableNumber);
            // A missing row stops the revocation with the "查不到此事务ID" message.
            DynamicObject eventDy = HisCommonEntityRepository.getEventById(eventHelper, eventId);
            if (eventDy == null) {
                throw new KDBizException(ResManager.loadKDString("查不到此事务ID", "HisModelEvent_24",
                        "hrmp-hbp-business", new Object[0]));
            }
            // An already-revoked event is rejected here; checkEventDy later narrows the accepted
            // statuses further to executed or partly revoked.
            if (EventOperateEnums.EVENT_STATUS_ALREADY_REVOCATION.getValue().equals(eventDy.get("status"))) {
                throw new KDBizException(ResManager.loadKDString("该事务已被撤销", "HisModelEvent_26",
                        "hrmp-hbp-business", new Object[0]));
            }
            // 新事务ID(事务撤销事务ID)
            Long newEventId = ORM.create().genLongId(eventTableNumber);
            // 业务事务
            DynamicObject busiEventTableConfigDy = eventGroupConfigDy.getDynamicObject("busevententity");
            String busiEventTableNumber = busiEventTableConfigDy.getString("number");
            HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(busiEventTableNumber);
            // One timestamp for the whole revocation, passed to every method below that stamps
            // operate or creation times.
            Date operationDate = new Date();
            // 获取事务下所有的实体数据
            Set<String> entityNumberSet = HisEventEntityRepository.getBusiEventSourceEntites(busiEventHelper, eventId);
            if (CollectionUtils.isEmpty(entityNumberSet)) {
                throw new KDBizException(ResManager.loadKDString("找不到该事务更新的实体数据", "HisModelEvent_25",
                        "hrmp-hbp-business", new Object[0]));
            }
            // Receives the entity set found for the event before the revocation list is read from
            // the same request object on the next line.
            HisModelEventDataService.getInstance().buildHisTransRevocationBoList(hisTransRevocationListBo, entityNumberSet);

            // 校验处理实体业务数据
            List<HisTransRevocationBo> listHisTransRevocationBo = hisTransRevocationListBo.getListHisTransRevocationBo();
            // 校验
            Map<String, DynamicObject[]> busiEventDysMap = new HashMap<>(16);
            // This loop finishes for every entity before the processing loop starts. A failing
            // check on a later entity therefore throws before any business data of an earlier
            // entity has been changed. The returned business-event rows are kept per entity number
            // for the second loop.
            for (HisTransRevocationBo hisTransRevocationBo : listHisTransRevocationBo) {
                String entityNumber = hisTransRevocationBo.getEntityNumber();
                DynamicObject[] busiEventDys = validateRevocationEventGroup(
                        eventDy, eventHelper, hisTransRevocationBo, eventId, entityNumber, entityNumberToBoidListMaps,
                        busiEventHelper);
                busiEventDysMap.put(entityNumber, busiEventDys);
            }
            // 处理
            for (HisTransRevocationBo hisTransRevocationBo : listHisTransRevocationBo) {
                String entityNumber = hisTransRevocationBo.getEntityNumber();
                handleRevocationEventGroup(eventGroupConfigDy, eventDy, entityNumber, operationDate, newEventId,
                        busiEventDysMap.get(entityNumber));
            }
            // 处理事务表数据
            boolean isPartRevocation = EventGroupService.getInstance().isPartRevocation(busiEventHelper, eventId);
            HisModelEventDataService.getInstance().processEventData(eventHelper, eventDy, newEventId,
                    operationDate, isPartRevocation, busiEventHelper);
            // 业务附件调整
            handleAttachments(hisTransRevocationListBo, entityNumberToBoidListMaps);
        } catch (Exception ex) {
            // Logged with the original exception before it is replaced by the wrapped business
            // exception.
            LOGGER.error("revocation-part-event-error:", ex);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("事务撤销失败:%s", "HisModelEvent_12",
                            "hrmp-hbp-business", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * For each revoked entity, loads the business rows of the recorded boids. Each non-current row
     * is paired with the row whose id equals its boid, which is treated as the current row for
     * that version. The version's attachments then replace the current row's attachments. An
     * entity with no boids, no rows or no non-current rows is skipped.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleAttachments(HisTransRevocationListBo hisTransRevocationListBo, Map<String, List<Long>> entityNumberToBoidListMaps) {
        hisTransRevocationListBo.getListHisTransRevocationBo().forEach(hisTransRevocationBo -> {
            String entityNumber = hisTransRevocationBo.getEntityNumber();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            List<Long> boidList = entityNumberToBoidListMaps.get(entityNumber);
            // Entities that validateRevocationEventGroup did not record, or recorded with an empty
            // list, are skipped.
            if (CollectionUtils.isEmpty(boidList)) {
                return;
            }
            DynamicObject[] boidToDys = HisCommonEntityRepository.getBusiDysByBoid(serviceHelper, boidList);
            if (ArrayUtils.isEmpty(boidToDys)) {
                return;
            }
            // Indexed by primary id, so the lookup by boid below finds the row whose id equals
            // that boid.
            Map<Long, DynamicObject> idToDys = Arrays.stream(boidToDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
                    Function.identity()));
            // Only non-current rows carry attachments to be copied back; if every loaded row is
            // current there is nothing to do for this entity.
            List<DynamicObject> isNotCurVersionDys = Arrays.stream(boidToDys).filter(dy -> !dy.getBoolean("iscurrentversion"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(isNotCurVersionDys)) {
                return;
            }
            // Each call first deletes the current row's attachments and then uploads the given
            // version's attachments. When several non-current rows share one current row, the
            // attachments of the last one processed are the ones left.
            isNotCurVersionDys.forEach(dy -> {
                DynamicObject curBusiDy = idToDys.get(dy.getLong("boid"));
                LOGGER.info("handleAttachments-curBusiDy : {}", curBusiDy);
                handleCurDyAttachments(curBusiDy, dy, serviceHelper);
            });
        });
    }

    /**
     * 校验 撤销数据参数合理性
     *
     * @param hisTransRevocationListBo
     */
    private void validateParams(HisTransRevocationListBo hisTransRevocationListBo) {
        // Validates the request shape only; whether the event exists and may be revoked is checked
        // later against stored data.
        List<HisTransRevocationBo> listHisTransRevocationBo = hisTransRevocationListBo.getListHisTransRevocationBo();
        // Null and zero are both treated as a missing event id.
        Long eventId = EventGroupService.getInstance().getEventId(hisTransRevocationListBo);
        if (Objects.isNull(eventId) || eventId == 0L) {
            throw new KDBizException(ResManager.loadKDString("事务ID为空", "HisModelEvent_5",
                    "hrmp-hbp-business", new Object[0]));
        }
        // Any one of these four locators is enough; the entity number is taken from the first list
        // entry only.
        String eventGroupNumber = hisTransRevocationListBo.getEventGroupNumber();
        String resisterEventGroupAppId = hisTransRevocationListBo.getResisterEventGroupAppId();
        String resisterEventGroupEntityNumber = hisTransRevocationListBo.getResisterEventGroupEntityNumber();
        String entityNumber = null;
        if (!CollectionUtils.isEmpty(listHisTransRevocationBo)) {
            entityNumber = listHisTransRevocationBo.get(0).getEntityNumber();
        }
        // Example: a request with only resisterEventGroupAppId set passes this check; a request
        // with all four locators empty is rejected.
        if (StringUtils.isEmpty(eventGroupNumber) && StringUtils.isEmpty(resisterEventGroupAppId)
                && StringUtils.isEmpty(resisterEventGroupEntityNumber) && StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("事务组编码(eventGroupNumber)、注册了事务组的应用ID(resisterEventGroupAppId)、注册了事务组的实体编码(resisterEventGroupEntityNumber)、列表中的实体编码(entityNumber)，至少一个值不为空",
                    "HisModelEvent_23",
                    "hrmp-hbp-business", new Object[0]));
        }
        // A request without a list passes once a locator is present; the per-object checks below
        // need a list.
        if (listHisTransRevocationBo == null) {
            return;
        }
        // Boid lists are optional per entry. An entry that gives boids must also name its entity,
        // and each boid must be non-null and non-zero.
        for (HisTransRevocationBo hisTransRevocationBo : listHisTransRevocationBo) {
            List<Long> boIdList = hisTransRevocationBo.getBoId();
            if (CollectionUtils.isNotEmpty(boIdList)) {
                String boEntityNumber = hisTransRevocationBo.getEntityNumber();
                if (HRStringUtils.isEmpty(boEntityNumber)) {
                    throw new KDBizException(ResManager.loadKDString("传值了BOID, 但实体为空", "HisModelEvent_22",
                            "hrmp-hbp-business", new Object[0]));
                }
                // The exception thrown inside the lambda leaves forEach and this method at the
                // first null or zero boid.
                boIdList.forEach(boId -> {
                    if (Objects.isNull(boId) || boId == 0L) {
                        throw new KDBizException(ResManager.loadKDString("boid集合存在空值", "HisModelEvent_8",
                                "hrmp-hbp-business", new Object[0]));
                    }
                });
            }
        }

    }

    /**
     * 撤销时，校验事务组内实体相关数据
     */
    private DynamicObject[] validateRevocationEventGroup(DynamicObject eventDy, HRBaseServiceHelper eventHelper,
                                                         HisTransRevocationBo hisTransRevocationBo, Long eventId,
                                                         String entityNumber,
                                                         Map<String, List<Long>> entityNumberToBoidListMaps,
                                                         HRBaseServiceHelper busiEventHelper) {

        // checkEventDy rejects revocation-type, auto-executed, not-executed or not-partly-revoked
        // events. It also rejects atomic-batch events when boids were passed.
        List<Long> paramBoIdList = hisTransRevocationBo.getBoId();
        checkEventDy(eventDy, paramBoIdList);
        List<Long> allBoIdList;
        // Boids given by the caller are used as they stand. Without them, the boids come from this
        // event's business-event rows for the entity. That query receives the empty or null
        // parameter list.
        if (CollectionUtils.isNotEmpty(paramBoIdList)) {
            allBoIdList = paramBoIdList;
        } else {
            DynamicObject[] busiEventDys = HisCommonEntityRepository.getBusiEventDys(busiEventHelper, eventId,
                    entityNumber, paramBoIdList);
            if (busiEventDys == null || busiEventDys.length == 0) {
                throw new KDBizException(ResManager.loadKDString("不存在该事务的业务事务数据，原因可能是实体编码与事务ID不匹配。", "HisModelEvent_20",
                        "hrmp-hbp-business", new Object[0]));
            }
            // Rows with a zero boid are left out of the derived list.
            allBoIdList = Arrays.stream(busiEventDys).filter(dy -> Objects.nonNull(dy) && dy.getLong("boid") != 0L)
                    .map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        }
        // Recorded before the later-event check, so the attachment step sees exactly the boids
        // that were validated.
        entityNumberToBoidListMaps.put(entityNumber, allBoIdList);
        // 本事务之后若还有数据发生变更，则不允许撤销
        String eventType = eventDy.getString("eventtype");
        // The event's type and operate date decide which later changes count in checkLaterEvent.
        Date operateDate = eventDy.getDate("operatedate");
        // Passes the event-table helper as the second argument, which checkLaterEvent receives
        // under the name hisEventHelper.
        checkLaterEvent(entityNumber, eventHelper, busiEventHelper, eventType, operateDate, allBoIdList);
        // Reloaded with the final boid list; when the caller supplied boids, an empty result here
        // means none of them belong to this event for this entity.
        DynamicObject[] busiEventDys = HisCommonEntityRepository.getBusiEventDys(busiEventHelper, eventId, entityNumber,
                allBoIdList);
        if (ArrayUtils.isEmpty(busiEventDys)) {
            throw new KDBizException(ResManager.loadKDString("该事务不存在业务事务关系对象", "HisModelEvent_14", "hrmp-hbp-business",
                    new Object[0]));
        }

        return busiEventDys;
    }

    /**
     * 处理事务组内的数据
     */
    private void handleRevocationEventGroup(DynamicObject eventGroupConfigDy, DynamicObject eventDy, String entityNumber,
                                            Date operationDate, Long newEventId, DynamicObject[] busiEventDys) {

        // 历史事务
        DynamicObject hisEventEntityDy = eventGroupConfigDy.getDynamicObject("hisevententity");
        // The history-event table links each business-event row to the versions it changed,
        // together with their before-values.
        String hisVersionNumber = hisEventEntityDy.getString("number");
        HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(hisVersionNumber);
        // The ids of this entity's business-event rows, used to find their history-event rows.
        List<Long> busiEventIds = Arrays.stream(busiEventDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] hisEventDys = HisCommonEntityRepository.getHisEventDys(hisEventHelper, busiEventIds);

        // Without history-event rows there are no before-values to restore, so the revocation
        // stops here.
        if (ArrayUtils.isEmpty(hisEventDys)) {
            throw new KDBizException(ResManager.loadKDString("该事务不存在历史版本，无法撤销", "HisModelEvent_15",
                    "hrmp-hbp-business", new Object[0]));
        }
        // 更新业务数据，收集撤销前的版本数据
        List<Map<String, Object>> beforeRevocationBusiMaps = updateBusiDys(hisEventDys, entityNumber);

        // 新插入以作废状态为数据状态，业务事务数据状态为执行，事务类别为撤销事务的数据
        // 新插入历史事务
        insertEventGroupData(eventDy, busiEventDys, beforeRevocationBusiMaps, hisEventHelper,
                newEventId, operationDate);
    }

    /**
     * 保存业务事务数据及历史事务数据
     *
     * @param eventDy
     * @param busiEventDys
     * @param beforeRevocationBusiMaps
     * @param hisEventHelper
     * @param newEventId
     * @param operationDate
     */
    private void insertEventGroupData(DynamicObject eventDy,
                                      DynamicObject[] busiEventDys, List<Map<String, Object>> beforeRevocationBusiMaps,
                                      HRBaseServiceHelper hisEventHelper, long newEventId, Date operationDate) {
        // Uses the type of the first row as the business-event table; the caller passes a
        // non-empty array, since validateRevocationEventGroup throws on an empty one.
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(busiEventDys[0].getDynamicObjectType().getName());
        DynamicObjectCollection newBusiEventDyCol = new DynamicObjectCollection();
        // Each existing row is marked revoked and restamped. A copy of it becomes the new row:
        // executed status, pointing to the revocation event, and carrying the original event id in
        // canceledeventid.
        Arrays.stream(busiEventDys).forEach(dy -> {
            // 修改
            dy.set("status", EventOperateEnums.EVENT_STATUS_ALREADY_REVOCATION.getValue());
            DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(dy, operationDate);
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dy);

            // 新增
            DynamicObject newBusiEventDy = busiEventHelper.generateEmptyDynamicObject();
            // The copied row keeps the boid of its source, which the boid map built after saving
            // relies on.
            HRDynamicObjectUtils.copy(dy, newBusiEventDy, true);
            newBusiEventDy.set("status", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue());
            newBusiEventDy.set("event", newEventId);
            // Links the new row back to the event being revoked.
            newBusiEventDy.set("canceledeventid", eventDy.getLong("id"));
            DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(newBusiEventDy, operationDate);
            DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(newBusiEventDy, operationDate);

            newBusiEventDyCol.add(newBusiEventDy);
        });
        // 更新事务数据
        busiEventHelper.update(busiEventDys);
        // 新插入新的事务数据
        busiEventHelper.save(newBusiEventDyCol);
        // Keyed by boid, so each boid is expected to have a single new business-event row; toMap
        // throws on a repeated key.
        Map<Long, DynamicObject> newBusiEventMap = newBusiEventDyCol.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
        // 新插入撤销前的版本数据，关联新的事务ID
        insertBeforeRevocationHisData(beforeRevocationBusiMaps, newBusiEventMap, hisEventHelper, operationDate);

    }

    /**
     * 插入老事务对象
     *
     * @param beforeRevocationBusiMaps
     * @param newBusiEventMap
     * @param hisEventHelper
     * @param operationDate
     */
    private void insertBeforeRevocationHisData(List<Map<String, Object>> beforeRevocationBusiMaps,
                                               Map<Long, DynamicObject> newBusiEventMap,
                                               HRBaseServiceHelper hisEventHelper,
                                               Date operationDate) {
        // Each snapshot taken before the restore becomes one history-event row under the matching
        // new business-event row. The revocation event therefore records the version id, status
        // and dates it overwrote.
        DynamicObjectCollection newHisEventCol = new DynamicObjectCollection();
        beforeRevocationBusiMaps.forEach(beforeRevocationBusiMap -> {
            DynamicObject newHisEventDy = hisEventHelper.generateEmptyDynamicObject();
            // The boid was stored as a boxed long in processBusinessDys; a snapshot whose boid has
            // no new business-event row leaves newBusiEventDy null.
            long boid = (Long) beforeRevocationBusiMap.get("boid");
            DynamicObject newBusiEventDy = newBusiEventMap.get(boid);
            // Points the history row at the revocation's business-event row rather than the
            // revoked one.
            newHisEventDy.set("busievent", newBusiEventDy.getLong("id"));
            // prebsed and prebsled are absent from a snapshot when the entity has no such fields,
            // and then get returns null.
            newHisEventDy.set("vid", beforeRevocationBusiMap.get("vid"));
            newHisEventDy.set("prestatus", beforeRevocationBusiMap.get("prestatus"));
            newHisEventDy.set("prebsed", beforeRevocationBusiMap.get("prebsed"));
            newHisEventDy.set("prebsled", beforeRevocationBusiMap.get("prebsled"));
            DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(newHisEventDy, operationDate);
            newHisEventCol.add(newHisEventDy);
        });
        // Saved in one call after all snapshots have been turned into rows.
        hisEventHelper.save(newHisEventCol);

    }

    /**
     * 修改业务数据，当前版本、同一boid内有效版本的数据
     *
     * @param hisEventDys
     * @param entityNumber
     * @return
     */
    private List<Map<String, Object>> updateBusiDys(DynamicObject[] hisEventDys, String entityNumber) {
        // Restores every version named by the history-event rows and saves them, then brings the
        // current rows into line, using the method that suits the entity's template. It returns
        // the pre-restore snapshots that insertEventGroupData records under the revocation event.
        HRBaseServiceHelper busiHelper = new HRBaseServiceHelper(entityNumber);
        // hisEventDys 中的vid 和对应的hisEventDy为map
        Map<Long, DynamicObject> hisEventMaps = Maps.newHashMapWithExpectedSize(hisEventDys.length);
        // Keyed by vid, the business version id; if two history-event rows share a vid, the later
        // one in the array wins.
        for (DynamicObject dy : hisEventDys) {
            Long vid = dy.getLong("vid");
            hisEventMaps.put(vid, dy);
        }
        // 根据vid集合获取业务数据
        DynamicObject[] businessDys = busiHelper.loadDynamicObjectArray(hisEventMaps.keySet().toArray());
        // 撤销时，待保存的业务数据
        DynamicObjectCollection newBusinessDys = new DynamicObjectCollection();

        // 撤销前的业务版本数据，用于生成新的历史事务数据
        List<Map<String, Object>> beforeRevocationBusiMaps = processBusinessDys(businessDys, hisEventMaps, newBusinessDys);

        // 更新业务数据
        busiHelper.save(newBusinessDys);
        //查找当前版本及历史有效版本
        Set<Long> boidSet = Arrays.stream(businessDys).map(businessDy -> businessDy.getLong("boid")).collect(Collectors.toSet());
        // Finds the current rows of every boid that was restored.
        QFilter boidFilter = new QFilter("boid", "in", boidSet);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        // Loaded after the save above, so the current rows read here include the statuses and
        // dates just written.
        DynamicObject[] curBusinessDys = busiHelper.loadDynamicObjectArray(new QFilter[]{boidFilter, versionFilter});
        Set<Long> boIdSet = Stream.of(curBusinessDys).map(curBusinessDy -> curBusinessDy.getLong("boid")).collect(Collectors.toSet());
        // Rows returned by loadOldEffVersionByBoIds for the boids that have a current row, grouped
        // by boid on the next line.
        DynamicObject[] dyAllVersions = HisCommonEntityRepository.loadOldEffVersionByBoIds(busiHelper, boIdSet);
        Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion = Stream.of(dyAllVersions).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("boid")));
        // Carries the entity number, the grouped versions and the current rows into
        // HisWriteBackCurrentService for the time-line template.
        HisWriteBackCurrentBo hisWriteBackCurrentBo = new HisWriteBackCurrentBo(entityNumber, mapBoIdGroupAllVersion,
                Arrays.asList(curBusinessDys), null);
        List<DynamicObject> curDynamicObjectList = null;
        // The template decides how current rows are rebuilt. For a template that is neither
        // time-line nor non-time-line, curDynamicObjectList stays null and the save at the end is
        // skipped.
        String entityType = HisCommonService.getInstance().entityInhRelation(entityNumber);
        // For the time-line template the write-back service fills the current-row list. A current
        // row is then discarded when loadOldEffVersionByBoIds returned nothing at all, or nothing
        // for its own boid.
        if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)) {
            HisWriteBackCurrentService.getInstance().WriteBackCurrentVersion(hisWriteBackCurrentBo);
            curDynamicObjectList = hisWriteBackCurrentBo.getCurrentDynamicObjectList();
            if (!CollectionUtils.isEmpty(curDynamicObjectList)) {
                if (dyAllVersions == null || dyAllVersions.length == 0) {
                    curDynamicObjectList.forEach(curBusiDy -> {
                        curBusiDy.set("datastatus", EnumHisDataVersionStatus.DISCARDED.getStatus());
                    });
                } else {
                    // Example: current rows for boids 1 and 2, versions found only for boid 1; the
                    // current row of boid 2 is set to discarded and boid 1 keeps the written-back
                    // values.
                    curDynamicObjectList.forEach(curBusiDy -> {
                        Long boId = curBusiDy.getLong("boid");
                        List<DynamicObject> versionDyList = mapBoIdGroupAllVersion.get(boId);
                        if (versionDyList == null || versionDyList.size() == 0) {
                            curBusiDy.set("datastatus", EnumHisDataVersionStatus.DISCARDED.getStatus());
                        }
                    });
                }
            }

        } else if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
            // For the non-time-line template setCurBusidys decides each current row and appends it
            // to this list.
            curDynamicObjectList = new ArrayList<>(10);
            setCurBusidys(curBusinessDys, businessDys, busiHelper, curDynamicObjectList);
        }
        // Receives the current rows after their statuses have been settled, so it can act on those
        // that ended discarded.
        handlePersonalDatas(curDynamicObjectList, entityNumber);
        // Saves the rebuilt current rows in one call.
        if (curDynamicObjectList != null) {
            busiHelper.save(curDynamicObjectList.toArray(new DynamicObject[curDynamicObjectList.size()]));
        }

        return beforeRevocationBusiMaps;
    }

    /**
     * For each current row, looks among the restored versions for a non-current version of the
     * same boid that is now effecting. If one exists, its values are copied onto the current row.
     * Otherwise the current row is normally discarded and the boid's temp rows are deleted. Every
     * handled row is appended to curDynamicObjectList for the caller to save.
     */
    private void setCurBusidys(DynamicObject[] curBusinessDys, DynamicObject[] businessDys,
                               HRBaseServiceHelper busiHelper, List<DynamicObject> curDynamicObjectList) {
        Arrays.stream(curBusinessDys).forEach(curBusiDy -> {
            // Compares boid values, requires the effecting status and excludes the current row
            // itself.
            List<DynamicObject> noCurEffectDys = Arrays.stream(businessDys).filter(dy -> {
                return curBusiDy.getLong("boid") == dy.getLong("boid") && HRStringUtils.equals(dy.getString("datastatus"),
                        EnumHisDataVersionStatus.EFFECTING.getStatus()) && !dy.getBoolean("iscurrentversion");
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(noCurEffectDys)) {
                // 只取一个有效数据，一般来说只会存在一个
                DynamicObject noCurEffectDy = noCurEffectDys.get(0);
                // updateCurBusiDy copies the version's fields and records the version id in
                // sourcevid.
                updateCurBusiDy(noCurEffectDy, curBusiDy);
                curDynamicObjectList.add(curBusiDy);
            } else {
                // The current row keeps its status only if exactly one version was restored, that
                // version ended discarded, and the current row was not sourced from it. Example: a
                // single restored version 500 ends discarded; a current row with sourcevid 400 is
                // left alone, one with sourcevid 500 is discarded.
                if (businessDys.length != 1
                        || !HRStringUtils.equals(businessDys[0].getString("datastatus"), EnumHisDataVersionStatus.DISCARDED.getStatus())
                        || curBusiDy.getLong("sourcevid") == businessDys[0].getLong("id")) {
                    // 当前版本作废
                    curBusiDy.set("datastatus", EnumHisDataVersionStatus.DISCARDED.getStatus());
                }

                // Cleared whichever branch of the status decision above was taken.
                curBusiDy.set("ismodify", "0");
                // 暂存的数据需删除
                QFilter deleteQfilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus());
                // Restricts the temp-row delete to this current row's boid, so other objects' temp
                // rows stay.
                QFilter boidsFilter = new QFilter("boid", "=", curBusiDy.getLong("boid"));
                // Deleted immediately, not batched with the save that follows later.
                busiHelper.deleteByFilter(deleteQfilter.and(boidsFilter).toArray());
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(curBusiDy);
                curDynamicObjectList.add(curBusiDy);
            }
        });
    }

    /**
     * Deletes the current row's attachments first. If the version has none, the method returns
     * there and the current row is left without attachments.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleCurDyAttachments(DynamicObject curBusiDy, DynamicObject noCurEffectDy,
                                        HRBaseServiceHelper busiHelper) {
        HisAttachmentService.deleteCurDyAttachments(curBusiDy);
        // Reads the attachment entries of the version row; each entry carries the attachment panel
        // and the pk used for grouping.
        List<Map<String, Object>> attachMapList = HisAttachmentService.generateAttachmentMap(new DynamicObject[]{noCurEffectDy});
        if (CollectionUtils.isEmpty(attachMapList)) {
            return;
        }
        // attachment 按照附件面板分组
        Map<String, List<Map<String, Object>>> attachMap = attachMapList.stream().collect(Collectors.groupingBy(attach ->
                attach.get("fattachmentpanel") + "-" + attach.get("pk")));
        // Filled by generateAttachmentBo with one entry per panel-and-pk group.
        Map<String, HisAttachmentBo> hisAttachBoMap = Maps.newHashMapWithExpectedSize(16);
        String formId = busiHelper.getEntityName();
        // The pk of the first entry in each group is parsed as a long, so it must be a numeric
        // string.
        attachMap.forEach((attachKey, attach) -> HisAttachmentService.generateAttachmentBo(attachKey, formId,
                Long.parseLong((String) attach.get(0).get("pk")), attach, hisAttachBoMap));
        // Groups the built attachment objects by their id, so the version's own attachments can be
        // picked by the version id.
        Map<Long, List<HisAttachmentBo>> boMap = hisAttachBoMap.values().stream()
                .collect(Collectors.groupingBy(HisAttachmentBo::getId));
        // 将该版本的附件复制到当前数据
        List<HisAttachmentBo> relAttachmentBos = HisAttachmentService.copyAttachments(curBusiDy.getLong("id"),
                formId, boMap.get(noCurEffectDy.getLong("id")));
        // Holds one entry, the current row id with the attachments copied for it; each copied
        // object is then uploaded under that id and its attachment key.
        Map<Long, List<HisAttachmentBo>> attachmentListMap = Maps.newHashMapWithExpectedSize(16);
        attachmentListMap.put(curBusiDy.getLong("id"), relAttachmentBos);
        // 成对出现，第一个是当前数据Id，第二个是当前数据需要的附件
        attachmentListMap.forEach((id, hisAttachmentBos) -> hisAttachmentBos.forEach(bo -> {
            List<Map<String, Object>> attachments = bo.getAttachments();
            AttachmentServiceHelper.upload(bo.getEntityNumber(), id, bo.getAttachKey(), attachments);
        }));
    }

    /**
     * 处理撤销时上一个业务数据
     *
     * @param businessDys              业务版本数据
     * @param hisEventMaps             版本ID与历史事务数据的映射
     * @param newBusinessDys           返回值，更新的业务数据
     * @return 撤销前的业务版本数据
     */
    private List<Map<String, Object>> processBusinessDys(DynamicObject[] businessDys,
                                                         Map<Long, DynamicObject> hisEventMaps,
                                                         DynamicObjectCollection newBusinessDys) {
        // For each loaded version that has a history-event row, records its current vid, boid,
        // status and dates. It then resets the version to the before-values stored in that history
        // row and adds it to newBusinessDys. Versions without a history-event row are neither
        // snapshotted nor added.
        List<Map<String, Object>> beforeRevocationBusiMaps = Lists.newArrayListWithExpectedSize(16);
        // Uses the type of the first loaded version; an empty array would fail here.
        HRBaseServiceHelper businessHelper = new HRBaseServiceHelper(businessDys[0].getDynamicObjectType().getName());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(businessHelper.getEntityName());
        // Checked below so that bsed and bsled are only read on entities that define them.
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        Arrays.stream(businessDys).forEach(businessDy -> {
            // The version id is the key into the vid map built by updateBusiDys.
            DynamicObject hisEventDy = hisEventMaps.get(businessDy.getLong("id"));
            if (!HRObjectUtils.isEmpty(hisEventDy)) {
                Map<String, Object> beforeRevocationBusiMap = Maps.newHashMapWithExpectedSize(16);
                beforeRevocationBusiMap.put("vid", businessDy.getLong("id"));
                beforeRevocationBusiMap.put("boid", businessDy.getLong("boid"));
                // The snapshot is taken before the restore changes datastatus and the dates.
                beforeRevocationBusiMap.put("prestatus", businessDy.getString("datastatus"));
                if (allFields.containsKey("bsed")) {
                    beforeRevocationBusiMap.put("prebsed", businessDy.getDate("bsed"));
                }
                if (allFields.containsKey("bsled")) {
                    beforeRevocationBusiMap.put("prebsled", businessDy.getDate("bsled"));
                }
                // Added even when the entity has no date fields; the date keys are then missing
                // from the map.
                beforeRevocationBusiMaps.add(beforeRevocationBusiMap);


                String datastatus = "datastatus";
                // A stored before-status is restored as it is. An empty one, or the temp marker,
                // means the version did not exist as data before the event, so it becomes
                // discarded. Example: prestatus effecting restores effecting; prestatus temp gives
                // discarded.
                if (!HRStringUtils.isEmpty(hisEventDy.getString("prestatus"))
                        && !HRStringUtils.equals(hisEventDy.getString("prestatus"),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue())) {
                    businessDy.set(datastatus, hisEventDy.getString("prestatus"));
                } else {
                    businessDy.set(datastatus, EnumHisDataVersionStatus.DISCARDED.getStatus());
                }

                // Null before-dates leave the current dates unchanged; only recorded dates are
                // written back.
                Date preBsedDate = hisEventDy.getDate("prebsed");
                Date preBsledDate = hisEventDy.getDate("prebsled");
                if (Objects.nonNull(preBsedDate)) {
                    businessDy.set("bsed", preBsedDate);
                }
                if (Objects.nonNull(preBsledDate)) {
                    businessDy.set("bsled", preBsledDate);
                }
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(businessDy);
                // Only versions that were restored are collected for the caller's save.
                newBusinessDys.add(businessDy);
            }

        });
        // One snapshot per restored version, in the order of the loaded array.
        return beforeRevocationBusiMaps;
    }

    /**
     * @param fromDy     此数据属性更新到 curBusiDy 中
     * @param curBusiDy
     */
    private void updateCurBusiDy(DynamicObject fromDy, DynamicObject curBusiDy) {
        // Identity, version bookkeeping and creator fields are excluded from the copy, so the
        // current row keeps its own id, flags, master link and creation data while taking every
        // business value of the source.
        Set<String> excludeFields = new HashSet<>();
        excludeFields.add("id");
        excludeFields.add("iscurrentversion");
        excludeFields.add("ismodify");
        excludeFields.add("hisversion");
        excludeFields.add("masterid");
        excludeFields.add("sourcevid");
        excludeFields.add("creator");
        excludeFields.add("creator_id");
        excludeFields.add("createtime");
        HRDynamicObjectUtils.copy(fromDy, curBusiDy, excludeFields, true);
        // Recording the source version id is what setCurBusidys later compares against when it
        // decides whether to discard a current row.
        curBusiDy.set("sourcevid", fromDy.getLong("id"));
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(curBusiDy);
    }

    /**
     * 校验事务数据是否存在 ，是否可以撤销
     *
     * @param eventDy
     * @param boIdList 传递的撤销boidList
     */
    private void checkEventDy(DynamicObject eventDy, List<Long> boIdList) {
        // 事务对象是否存在
        if (HRObjectUtils.isEmpty(eventDy)) {
            // The caller has already loaded this row; the check guards the row given here.
            throw new KDBizException(ResManager.loadKDString("该事务表对象不存在", "HisModelEvent_13",
                    "hrmp-hbp-business", new Object[0]));
        }
        // 事务类别是否为撤销，是不允许被撤销的
        String eventType = eventDy.getString("eventtype");
        // 事务执行类别，为自动执行的，不允许被撤销。
        String executeWay = eventDy.getString("executeway");
        // 事务批次类别，为原子事务，若存在传参boid集合，则不允许存在传值
        String batchType = eventDy.getString("eventbatchtype");
        // 事务状态，只允许已执行和部分撤销被撤销
        String eventStatus = eventDy.getString("status");

        // Checks run in this order: revocation-type events, auto-executed events, status other
        // than executed or partly revoked, and atomic batches with boids. The first failing one
        // decides the message.
        if (HRStringUtils.equals(eventType, EventOperateEnums.EVENT_TYPE_REVOCATION.getValue())) {
            throw new KDBizException(ResManager.loadKDString("该事务类别为撤销，不允许被撤销", "HisModelEvent_4",
                    "hrmp-hbp-business", new Object[0]));
        }
        if (HRStringUtils.equals(executeWay, EventOperateEnums.EVENT_EXECUTE_AUTO.getValue())) {
            throw new KDBizException(ResManager.loadKDString("该事务执行方式为自动执行，不允许被撤销", "HisModelEvent_6",
                    "hrmp-hbp-business", new Object[0]));
        }
        // Both executed and partly revoked events may be revoked, so a partly revoked event can
        // have further boids revoked.
        if (!HRStringUtils.equals(eventStatus, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
                && !HRStringUtils.equals(eventStatus, EventOperateEnums.EVENT_STATUS_PART_REVOCATION.getValue())) {
            throw new KDBizException(ResManager.loadKDString("该事务状态不是'已执行'或'部分撤销'，则不允许被撤销",
                    "HisModelEvent_11",
                    "hrmp-hbp-business", new Object[0]));
        }
        // An atomic-batch event may only be revoked as a whole; passing boids for it is rejected.
        if (HRStringUtils.equals(batchType, EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue())
                && CollectionUtils.isNotEmpty(boIdList)) {
            throw new KDBizException(ResManager.loadKDString("该事务批次类别为原子事务，不允许传boid集合。",
                    "HisModelEvent_17",
                    "hrmp-hbp-business", new Object[0]));
        }


    }

    /**
     * 处理每个实体的事务对象数据
     *
     * @param hisTransBo           事务组对象
     * @param entityEventMap       注册了事务组的实体数据map
     * @param appDefaultEventMap   注册了事务组的应用数据map
     * @param entityAppMap         实体隶属的应用map
     */
    private void handleEventObject(HisTransBo hisTransBo, Map<String, DynamicObject> entityEventMap,
                                   Map<String, DynamicObject> appDefaultEventMap,
                                   Map<String, String> entityAppMap) {
        // One timestamp for every row created or stamped in this save.
        Date operationDate = new Date();
        try {
            long begTime = System.currentTimeMillis();
            // All rows built below go into allEntityDataMaps and nothing is written until every
            // business object has been handled. A failure part way through therefore leaves the
            // database untouched, apart from ids already generated.
            List<HisTransBusinessBo> listHisTransBusinessBo = hisTransBo.getListHisTransBusinessBo();
            // 每张单据保存事务表对象
            Map<String, DynamicObject> saveEntityEventMap = Maps.newHashMapWithExpectedSize(16);
            // 每个应用保存事务表对象
            Map<String, DynamicObject> saveAppEventMap = Maps.newHashMapWithExpectedSize(16);
            // 保存的数据Map
            final Map<String, DynamicObjectCollection> allEntityDataMaps = Maps.newHashMapWithExpectedSize(16);
            // 以单据为单位循环处理业务报文
            listHisTransBusinessBo.forEach(hisTransBusinessBo -> {
                // Each business object is routed through the entity's own event group when one is
                // registered, otherwise through its application's default group.
                String entityNumber = hisTransBusinessBo.getEntityNumber();
                DynamicObject entityEventGroupDy = entityEventMap.get(entityNumber);
                // 不为空意味着有注册事务组
                if (entityEventMap.containsKey(entityNumber) && !HRObjectUtils.isEmpty(entityEventGroupDy)) {

                    // 有注册事务组
                    DynamicObject eventDy = entityEventGroupDy.getDynamicObject("evententity");
                    // One event row per entity number; later business objects of the same entity
                    // reuse it from saveEntityEventMap.
                    if (!saveEntityEventMap.containsKey(entityNumber)) {
                        DynamicObject saveEventDy = saveEventDy(eventDy, hisTransBo, allEntityDataMaps, operationDate);
                        saveEntityEventMap.put(entityNumber, saveEventDy);
                    }
                    // Adds this business object's business-event and history-event rows under the
                    // entity's event row.
                    saveEventGroup(entityEventGroupDy, hisTransBusinessBo, saveEntityEventMap.get(entityNumber), allEntityDataMaps,
                            operationDate);

                } else {
                    // 实体没有注册事务组，使用应用默认事务组
                    String appid = entityAppMap.get(entityNumber);
                    // An entity without its own group falls back to the default group of its
                    // application; validateParamBo has already checked that one exists.
                    DynamicObject appEventGroup = appDefaultEventMap.get(appid);
                    // Repeats the check from validateParamBo; the exception raised here is
                    // rewrapped by the catch below.
                    if (HRObjectUtils.isEmpty(appEventGroup)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("实体%1$s和应用%2$s都未注册事务组，请补充",
                                "HisModelEvent_1", "hrmp-hbp-business", new Object[0]), entityNumber, appid));
                    }
                    // 应用有注册事务组
                    DynamicObject appEventDy = appEventGroup.getDynamicObject("evententity");
                    // One event row per application id for entities using the default group.
                    if (!saveAppEventMap.containsKey(appid)) {
                        DynamicObject saveEventDy = saveEventDy(appEventDy, hisTransBo, allEntityDataMaps, operationDate);
                        saveAppEventMap.put(appid, saveEventDy);
                    }

                    // Adds this business object's rows under the application's event row.
                    saveEventGroup(appEventGroup, hisTransBusinessBo, saveAppEventMap.get(appid), allEntityDataMaps, operationDate);
                }

            });

            // Writes one collection per table: event rows, business-event rows and history-event
            // rows, each keyed by its table's entity number.
            allEntityDataMaps.forEach((entityNumber, dyCol) -> {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
                hrBaseServiceHelper.save(dyCol);
            });
            long endTime = System.currentTimeMillis();
        } catch (Exception e) {
            // 处理异常逻辑
            LOGGER.error(e);
            // Every exception, including the business exceptions above, is rewrapped with error
            // code 500.
            throw new KDBizException(e, new ErrorCode("500", "handleEventObject error"));
        }

    }

    /**
     * Builds the business-event row first, because each history-event row stores its id.
     */
    private void saveEventGroup(DynamicObject eventGroupDy, HisTransBusinessBo hisTransBusinessBo, DynamicObject saveEventDy,
                                Map<String, DynamicObjectCollection> allEntityDataMaps, Date operationDate) {
        // The business-event table named by the event group.
        DynamicObject busiEventDy = eventGroupDy.getDynamicObject("busevententity");
        // The new row is also added to allEntityDataMaps under its table number.
        DynamicObject saveBusiEventDy = saveBusiEventDy(busiEventDy, hisTransBusinessBo, saveEventDy, allEntityDataMaps, operationDate);
        DynamicObject hisEventDy = eventGroupDy.getDynamicObject("hisevententity");
        // Adds one history-event row per version of this business object.
        saveHisEventTableDy(hisEventDy, hisTransBusinessBo, saveBusiEventDy, allEntityDataMaps, operationDate);
    }

    /**
     * 保存历史事务对象
     */
    private void saveHisEventTableDy(DynamicObject hisEventDy, HisTransBusinessBo hisTransBusinessBo, DynamicObject saveBusiEventDy,
                                     Map<String, DynamicObjectCollection> allEntityDataMaps, Date operationDate) {
        // A business object without versions gets its business-event row but no history-event
        // rows.
        List<HisTransVersionBo> listHisTransVersionBo = hisTransBusinessBo.getListHisTransVersionBo();
        if (CollectionUtils.isEmpty(listHisTransVersionBo)) {
            // 没有版本数据，不存
            return;
        }
        // History rows are collected under this table number, shared with any earlier business
        // objects that used the same history table.
        String entityObjectNumber = hisEventDy.getString("number");
        HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(entityObjectNumber);
        DynamicObjectCollection saveHiseventtableDyCol = allEntityDataMaps.get(entityObjectNumber);
        // An absent or empty collection is replaced with a new one, which is put back into the map
        // at the end.
        if (CollectionUtils.isEmpty(saveHiseventtableDyCol)) {
            saveHiseventtableDyCol = new DynamicObjectCollection();
        }
        // One id per version is generated in a single call, so the index i pairs each version with
        // its id.
        long[] ids = ORM.create().genLongIds(entityObjectNumber, listHisTransVersionBo.size());
        for (int i = 0; i < listHisTransVersionBo.size(); i++) {
            HisTransVersionBo hisTransVersionBo = listHisTransVersionBo.get(i);
            DynamicObject saveHisEventDy = hisEventHelper.generateEmptyDynamicObject();
            saveHisEventDy.set("id", ids[i]);
            // vid is the business version id; revocation later loads versions by these vids and
            // reads the before-values below.
            saveHisEventDy.set("vid", hisTransVersionBo.getVersionId());
            saveHisEventDy.set("busievent", saveBusiEventDy.getLong("id"));
            saveHisEventDy.set("prestatus", hisTransVersionBo.getBeforeStatus());
            saveHisEventDy.set("prebsed", hisTransVersionBo.getBeforeEffStartDate());
            saveHisEventDy.set("prebsled", hisTransVersionBo.getBeforeEffEndDate());
            DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveHisEventDy, operationDate);
            saveHiseventtableDyCol.add(saveHisEventDy);
        }
        // Put back so that the final save in handleEventObject includes these rows.
        allEntityDataMaps.put(entityObjectNumber, saveHiseventtableDyCol);
    }


    /**
     * 保存业务事务对象
     */
    private DynamicObject saveBusiEventDy(DynamicObject busiEventDy, HisTransBusinessBo hisTransBusinessBo,
                                          DynamicObject saveEventDy,
                                          Map<String, DynamicObjectCollection> allEntityDataMaps, Date operationDate) {
        // Table entity number of the business-event table from the event-group configuration.
        String entityObjectNumber = busiEventDy.getString("number");
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(entityObjectNumber);
        DynamicObject saveBusiEventDy = busiEventHelper.generateEmptyDynamicObject();
        // The id is set now, before any save, so the history-event rows built next can reference
        // it.
        saveBusiEventDy.set("id", ORM.create().genLongId(entityObjectNumber));
        saveBusiEventDy.set("sourceentity", hisTransBusinessBo.getEntityNumber());
        saveBusiEventDy.set("boid", hisTransBusinessBo.getBoId());
        // "1" marks the main business object and "2" any other.
        saveBusiEventDy.set("isbusinesseventbo", hisTransBusinessBo.isMainBo() ? "1" : "2");
        saveBusiEventDy.set("event", saveEventDy.getLong("id"));
        // The status comes from the business object, not from the event.
        saveBusiEventDy.set("status", hisTransBusinessBo.getTransStatus());
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveBusiEventDy, operationDate);
        DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveBusiEventDy, operationDate);

        // Rows for the same business-event table accumulate in one collection across business
        // objects.
        DynamicObjectCollection saveBusiEventDyCol = allEntityDataMaps.get(entityObjectNumber);
        if (CollectionUtils.isEmpty(saveBusiEventDyCol)) {
            saveBusiEventDyCol = new DynamicObjectCollection();
        }
        saveBusiEventDyCol.add(saveBusiEventDy);
        allEntityDataMaps.put(entityObjectNumber, saveBusiEventDyCol);
        return saveBusiEventDy;
    }


    /**
     * 保存事务表
     */
    private DynamicObject saveEventDy(DynamicObject eventDy, HisTransBo hisTransBo, Map<String, DynamicObjectCollection> allEntityDataMaps, Date operationDate) {
        // Returns the event row for this request. Without an event id it generates one, stores it
        // back on the request and builds a new row. With an id it reuses the first row already
        // collected for this table. Otherwise it loads the row from the database, and if none
        // exists it builds a new row with that id.
        String entityObjectNumber = eventDy.getString("number");
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(entityObjectNumber);
        // The same event table can be reached through several entities or applications; this
        // collection holds the row already built for it.
        DynamicObjectCollection eventDyCol = allEntityDataMaps.get(entityObjectNumber);
        if (CollectionUtils.isEmpty(eventDyCol)) {
            eventDyCol = new DynamicObjectCollection();
        }
        // Once an id has been generated and set on the request, later calls in the same save take
        // the branch for a given id.
        Long eventId = hisTransBo.getEventId();
        // Example: the first entity generates id 9001 and stores it on the request. A second
        // entity using another event table then takes the else branch, finds nothing collected for
        // that table or stored under 9001, and builds a new row there with id 9001.
        if (Objects.isNull(eventId) || eventId == 0L) {
            long[] eventIds = ORM.create().genLongIds(entityObjectNumber, 1);
            if (eventIds != null && eventIds.length == 1) {
                // Only a result of exactly one id is used; otherwise eventId keeps its null or
                // zero value for the new row below.
                eventId = eventIds[0];
                hisTransBo.setEventId(eventId);
            }
        } else {
            // 有事务ID的情况按照重新传值的情况处理
            if (CollectionUtils.isNotEmpty(eventDyCol)) {
                // The row is already in the collection, so it is only restamped and not added
                // again.
                DynamicObject saveEventDy = eventDyCol.get(0);
                DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveEventDy, operationDate);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(saveEventDy);
                return saveEventDy;
            }
            // A request that names an existing event adds data to that event instead of creating
            // one.
            QFilter qFilter = new QFilter("id", "=", eventId);
            DynamicObject saveEventDy = eventHelper.loadDynamicObject(qFilter);
            // A stored row is restamped and collected so the final save updates it.
            if (!HRObjectUtils.isEmpty(saveEventDy)) {
                DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveEventDy, operationDate);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(saveEventDy);
                eventDyCol.add(saveEventDy);
                allEntityDataMaps.put(entityObjectNumber, eventDyCol);
                return saveEventDy;
            }
        }

        // Reached for a new id, or for a given id that has no stored row in this table.
        DynamicObject saveEventDy = eventHelper.generateEmptyDynamicObject();
        saveEventDy.set("id", eventId);
        saveEventDy.set("eventtype", hisTransBo.getTransType());
        saveEventDy.set("executeway", hisTransBo.getTransExecuteMode());
        saveEventDy.set("status", hisTransBo.getTransStatus());
        saveEventDy.set("eventbatchtype", hisTransBo.getTransBatchType());
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveEventDy, operationDate);
        DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveEventDy, operationDate);

        eventDyCol.add(saveEventDy);
        allEntityDataMaps.put(entityObjectNumber, eventDyCol);

        return saveEventDy;
    }

    /**
     * 校验 批量数据参数合理性
     *
     * @param hisTransBo         传入的参数
     * @param entityEventMap     根据实体编码获取注册了事务组的事务对象数据
     * @param appDefaultEventMap 根据实体对应的应用编码获取注册了默认事务组的事务对象
     * @param entityAppMap       单据实体对应的应用编码
     */
    private void validateParamBo(HisTransBo hisTransBo, Map<String, DynamicObject> entityEventMap,
                                 Map<String, DynamicObject> appDefaultEventMap, Map<String, String> entityAppMap) {
        // Only read here to pass on to checkRepeatBoId; null or zero means a new event.
        Long eventId = hisTransBo.getEventId();

        List<HisTransBusinessBo> listHisTransBusinessBo = hisTransBo.getListHisTransBusinessBo();
        // Repeats the caller's empty check, so the method also stands alone.
        if (listHisTransBusinessBo == null || listHisTransBusinessBo.size() == 0) {
            return;
        }
        // Every business object must name an entity that resolves to an event group, either its
        // own or its application's default one.
        for (HisTransBusinessBo hisTransBusinessBo : listHisTransBusinessBo) {
            String entityNumber = hisTransBusinessBo.getEntityNumber();
            // Blank entity numbers were dropped from the lookup lists, so they are rejected here
            // explicitly.
            if (HRStringUtils.isEmpty(entityNumber)) {
                throw new KDBizException(ResManager.loadKDString("实体为空", "HisModelEvent_0",
                        "hrmp-hbp-business", new Object[0]));
            }
            // MapUtils returns null for an entity with no application entry, which then finds no
            // default group.
            String appId = MapUtils.getString(entityAppMap, entityNumber);
            // The entity's own group takes precedence over the application default.
            DynamicObject eventDy = entityEventMap.get(entityNumber);
            if (HRObjectUtils.isEmpty(eventDy)) {
                eventDy = appDefaultEventMap.get(appId);
            }
            if (HRObjectUtils.isEmpty(eventDy)) {
                throw new KDBizException(String.format(ResManager.loadKDString("实体%1$s和应用%2$s都未注册事务组，请补充",
                        "HisModelEvent_1", "hrmp-hbp-business", new Object[0]), entityNumber, appId));
            }
        }
        // Runs only after every business object has a resolvable event group, which
        // checkRepeatBoId relies on.
        checkRepeatBoId(eventId, listHisTransBusinessBo, entityEventMap, appDefaultEventMap, entityAppMap);
    }

    /**
     * 检查是否存在重复的boid，再次保存
     *
     * @param eventId
     * @param listHisTransBusinessBo
     * @param entityEventMap
     * @param appDefaultEventMap
     * @param entityAppMap
     */
    private void checkRepeatBoId(Long eventId, List<HisTransBusinessBo> listHisTransBusinessBo, Map<String,
            DynamicObject> entityEventMap, Map<String, DynamicObject> appDefaultEventMap, Map<String,
            String> entityAppMap) {

        // Only a request that adds to an existing event is checked; a new event has no earlier
        // business-event rows.
        if (!(Objects.isNull(eventId) || eventId == 0L)) {
            // The business-event table is found through the first business object's event group
            // and used for the whole request.
            String entityNumber = listHisTransBusinessBo.get(0).getEntityNumber();
            DynamicObject eventDy = entityEventMap.get(entityNumber);
            if (HRObjectUtils.isEmpty(eventDy)) {
                String appId = MapUtils.getString(entityAppMap, entityNumber);
                eventDy = appDefaultEventMap.get(appId);
            }
            // The group is non-empty here, because validateParamBo has already rejected business
            // objects without one.
            DynamicObject busEventEntity = eventDy.getDynamicObject("busevententity");
            HRBaseServiceHelper shBusEventEntity = new HRBaseServiceHelper(busEventEntity.getString("number"));
            // All business-event rows already stored under this event.
            DynamicObject[] dynamicObjects = HisCommonEntityRepository.getBusEventByEventId(shBusEventEntity, eventId);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return;
            }
            // Boids already stored, grouped by their source entity.
            Map<String, Set<Long>> entityBoIdMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String sourceEntityNumber = dynamicObject.getString("sourceentity");
                Long boId = dynamicObject.getLong("boid");
                Set<Long> boIdSet = entityBoIdMap.get(sourceEntityNumber);
                if (boIdSet == null) {
                    boIdSet = Sets.newHashSetWithExpectedSize(16);
                    entityBoIdMap.put(sourceEntityNumber, boIdSet);

                }
                boIdSet.add(boId);
            }
            if (entityBoIdMap.size() == 0) {
                return;
            }
            // Rejects any incoming business object whose entity and boid pair is already stored
            // under this event. Example: stored (A, 10) with incoming (A, 10) throws; incoming (B,
            // 10) passes.
            for (HisTransBusinessBo hisTransBusinessBo : listHisTransBusinessBo) {
                String transEntityNumber = hisTransBusinessBo.getEntityNumber();
                Set<Long> boIdSet = entityBoIdMap.get(transEntityNumber);
                if (CollectionUtils.isEmpty(boIdSet)) {
                    continue;
                }
                // Null or zero boids are not compared.
                Long boId = hisTransBusinessBo.getBoId();
                if (!(boId == null || boId == 0L)) {
                    if (boIdSet.contains(boId)) {
                        throw new KDBizException(ResManager.loadKDString("传递已存在的事务ID再次保存版本时，" +
                                        "不允许再次出现相同BOID的实体数据",
                                "HisModelEvent_9",
                                "hrmp-hbp-business", new Object[0]));
                    }
                }
            }

        }
    }


    /**
     * 获取去重后的非空实体编码
     *
     * @param hisTransBo
     * @return
     */
    private List<String> getEntityNumber(HisTransBo hisTransBo) {
        // Blank entity numbers are dropped and duplicates removed, keeping first-seen order.
        return hisTransBo.getListHisTransBusinessBo().stream().filter(hisTransBusinessBo -> HRStringUtils
                        .isNotEmpty(hisTransBusinessBo.getEntityNumber())).map(HisTransBusinessBo::getEntityNumber)
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
    }


    /**
     * For base-data-controlled entities, splits the boids into those returned by
     * filterPersonalBoIds and the rest, and checks them depending on the event type. Other
     * entities check every boid for a later business event. Any later change makes the revocation
     * fail.
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkLaterEvent(String entityNumber, HRBaseServiceHelper hisEventHelper,
                                 HRBaseServiceHelper busiEventHelper, String eventType, Date operateDate,
                                 List<Long> allBoIdList) {
        // Entities outside base-data control skip to the check over all boids at the end.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if (isBaseDataCtrl) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
            // Boids that filterPersonalBoIds returns; the subtraction on the next line gives the
            // remaining original boids.
            List<Long> personalDataBoIds = HisEventEntityRepository.filterPersonalBoIds(hrBaseServiceHelper, allBoIdList);
            List<Long> originalBoIds = ListUtils.subtract(allBoIdList, personalDataBoIds);
            // For revise or change events, personal boids are checked first with their own
            // message, then the original boids. When original boids remain, this branch does not
            // return, so the final check over all boids also runs.
            if (HRStringUtils.equals(eventType, EventOperateEnums.EVENT_TYPE_ORIGIN_REVISE.getValue())
                    || HRStringUtils.equals(eventType, EventOperateEnums.EVENT_TYPE_ORIGIN_CHANGE.getValue())) {
                // 修订|变更先校验个性化的数据
                boolean existsLaterEvent = CollectionUtils.isNotEmpty(personalDataBoIds)
                        && HisEventEntityRepository.existsLaterEvent(busiEventHelper, entityNumber, personalDataBoIds, operateDate);
                // Raised only when personal boids exist and existsLaterEvent finds a later change
                // for them.
                if (existsLaterEvent) {
                    throw new KDBizException(ResManager.loadKDString("此次变更已同步个性化数据，个性化数据在此次同步之后进行了变更，不允许撤销。", "HisModelEvent_18",
                            "hrmp-hbp-business", new Object[0]));
                }
                // With only personal boids and no later change, the revocation may proceed.
                if (CollectionUtils.isEmpty(originalBoIds)) {
                    return;
                }
                // 再校验原始的数据
                validateLaterEvent(busiEventHelper, entityNumber, originalBoIds, operateDate);

            } else if (HRStringUtils.equals(eventType, EventOperateEnums.EVENT_TYPE_ORIGIN_ONLY_SINK.getValue())) {
                // For only-sink events, only the original boids are checked, and the method
                // returns without the final check.
                if (CollectionUtils.isEmpty(originalBoIds)) {
                    return;
                }
                validateLaterEvent(busiEventHelper, entityNumber, originalBoIds, operateDate);
                return;
            } else {
                // For other event types with no original boids, the personal check through
                // existsPersonalLaterEvent replaces the general one. If original boids exist,
                // control reaches the check over all boids.
                if (CollectionUtils.isEmpty(originalBoIds)) {
                    validatePersonalLLaterEvent(hisEventHelper, busiEventHelper, entityNumber, allBoIdList, operateDate);
                    return;
                }
            }
        }
        // The general check over every boid, reached by entities outside base-data control and by
        // the cases above that do not return.
        validateLaterEvent(busiEventHelper, entityNumber, allBoIdList, operateDate);
    }

    /**
     * Fails when existsLaterEvent reports a business event for these boids after the given operate
     * date.
     */
    private void validateLaterEvent(HRBaseServiceHelper busiEventHelper, String entityNumber, List<Long> boIds,
                                    Date operateDate) {
        // The same message is used by validatePersonalLLaterEvent.
        boolean existsLaterEvent = HisEventEntityRepository.existsLaterEvent(busiEventHelper, entityNumber,
                boIds, operateDate);
        if (existsLaterEvent) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("该事务不是最新事务。",
                    "HisModelEvent_16", "hrmp-hbp-business", new Object[0])));
        }
    }

    /**
     * Like validateLaterEvent, but it asks existsPersonalLaterEvent and also hands over the helper
     * received as hisEventHelper.
     */
    @ExcludeFromJacocoGeneratedReport
    private void validatePersonalLLaterEvent(HRBaseServiceHelper hisEventHelper, HRBaseServiceHelper busiEventHelper,
                                             String entityNumber, List<Long> boIds,
                                             Date operateDate) {
        // That helper is the event-table helper supplied from validateRevocationEventGroup through
        // checkLaterEvent.
        boolean existsLaterEvent = HisEventEntityRepository.existsPersonalLaterEvent(hisEventHelper, busiEventHelper,
                entityNumber, boIds, operateDate);
        if (existsLaterEvent) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("该事务不是最新事务。",
                    "HisModelEvent_16", "hrmp-hbp-business", new Object[0])));
        }
    }

    /**
     * For base-data-controlled entities, starts from current rows that ended discarded. Their
     * masters' sub-custom rows that are not yet discarded are collected, and business rows of
     * those ids in to-be-effective, effecting or invalided status are discarded. The use-data id
     * is then updated from the current one among them.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handlePersonalDatas(List<DynamicObject> curDynamicObjectList, String entityNumber) {
        // Entities outside base-data control are left unchanged.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if (!isBaseDataCtrl) {
            return;
        }
        // Collects ids of the sub-custom rows; they are used as boids in the query below.
        Set<Long> boidSet = new HashSet<>(16);
        // Current rows whose status is not discarded are passed over.
        for (DynamicObject curDy : curDynamicObjectList) {
            String dataStatus = curDy.getString("datastatus");
            // Current versions that are not discarded are passed over.
            if (!HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.DISCARDED.getStatus())) {
                continue;
            }
            // The master id locates the sub-custom rows linked to this current row.
            Long masterId = curDy.getLong("masterid");
            // Masters without sub-custom rows are passed over.
            DynamicObject[] subCustomDatas = HisNonLineSyncUtil.getSubCustomData(entityNumber, masterId);
            // Masters without sub-custom data are passed over.
            if (ArrayUtils.isEmpty(subCustomDatas)) {
                continue;
            }
            // Sub-custom rows that are already discarded are left out.
            Arrays.stream(subCustomDatas)
                    .filter(dy -> !HRStringUtils.equals(EnumHisDataVersionStatus.DISCARDED.getStatus(),
                            dy.getString("datastatus")))
                    .forEach(dy -> boidSet.add(dy.getLong("id")));
        }
        // Nothing to discard when no sub-custom row qualified.
        if (CollectionUtils.isEmpty(boidSet)) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
        // Only rows in the three live statuses are loaded; temp and already discarded rows are
        // excluded.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("boid", "in", boidSet),
                new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()))
        };
        // Every loaded row is set to discarded in memory below.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.loadDynamicObjectArray(qFilters);
        // If several loaded rows are current, the last one in the array is the one used.
        DynamicObject dyCurrent = null;
        // Statuses are changed in memory and reach the database only through the save at the end.
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("datastatus", EnumHisDataVersionStatus.DISCARDED.getStatus());
            // The current row provides the organisation and the id for the use-data update.
            if (dynamicObject.getBoolean("iscurrentversion")) {
                dyCurrent = dynamicObject;
            }
        }
        // Without a current row the method returns before the save, so the statuses set above are
        // not written.
        if (dyCurrent == null) {
            return;
        }
        // The org field holds a referenced row, whose id identifies the organisation.
        DynamicObject dyOrg = (DynamicObject) dyCurrent.get("org");
        long orgId = dyOrg.getLong("id");
        // A null parent use id also ends the method before the save.
        Long parentUseId = HisPersonalDataService.getInstance().getParentUseDataId(dyCurrent);
        if (parentUseId == null) {
            return;
        }
        // Runs before the discarded rows are saved.
        HisPersonalDataRepository.updateUseDataId(entityNumber, orgId, dyCurrent.getLong("id"), parentUseId);

        // Writes the discarded statuses of every row loaded above.
        hrBaseServiceHelper.save(dynamicObjects);
    }


}
