/*
 * Saves "no time line" history records, either as temporary drafts or as immediately effective
 * versions, and returns the rows that act as the current version of each record. A request with
 * the effective flag goes through a preload step that fetches the current rows, their linked
 * history rows and any draft rows, then a pass that writes changed input rows out as effective
 * history rows, then a per-row pass that builds new current/history pairs or updates the existing
 * current row. A request without the flag goes through a draft path that creates, overwrites or
 * adds draft rows. The helpers share their state through string-keyed maps and collections, and
 * they rely on earlier steps having already changed the input objects. Rows are linked by id: boid
 * points at the current row, sourcevid points from a current row to its history row, and masterid
 * is set to a row's own id.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.newhismodel.INoLineTimeHisVersionChangeService;
import kd.hr.hbp.business.domain.util.HisModelNonEventUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Keeps no instance state; all data moves through method parameters and the maps built per call,
 * so the shared singleton can serve concurrent callers.
 */
public class NoLineTimeHisVersionChangeService implements INoLineTimeHisVersionChangeService {

    private static final Log LOGGER = LogFactory.getLog(NoLineTimeHisVersionChangeService.class);

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile NoLineTimeHisVersionChangeService noLineTimeHisVersionChangeService = null;

    public static NoLineTimeHisVersionChangeService getInstance() {
        if (noLineTimeHisVersionChangeService == null) {
            synchronized (NoLineTimeHisVersionChangeService.class) {
                // Checked again inside the lock because another thread may have created the
                // instance between the first null check and acquiring the lock.
                if (noLineTimeHisVersionChangeService == null) {
                    noLineTimeHisVersionChangeService = new NoLineTimeHisVersionChangeService();
                }
            }
        }
        return noLineTimeHisVersionChangeService;
    }

    @Override
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo hisVersionParamBo) {
        // Used only for the elapsed-time log line at the end of the supported branch.
        long startTime = System.currentTimeMillis();
        // 参数校验
        String operateType = hisVersionParamBo.getOperateType();
        if (HRStringUtils.isEmpty(operateType)) {
            throw new KDBizException(ResManager.loadKDString("操作类型不能为空.", "HisModelController_1", "hrmp-hbp-business", new Object[0]));
        }
        String entityNumber = hisVersionParamBo.getEntityNumber();
        if (HRStringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不能为空.", "HisModelController_7", "hrmp-hbp-business", new Object[0]));
        }
        // NO_TIME_SAVE_VERSION is the only supported operation; any other non-empty type reaches
        // the exception at the bottom.
        if (HRStringUtils.equals(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType(), operateType)) {
            // 暂存、生效
            DynamicObject[] dynamicObjects = handleNoLineData(hisVersionParamBo);
            HisResponse<VersionChangeRespData> hisResponse = new HisResponse<>();
            VersionChangeRespData versionChangeRespData = new VersionChangeRespData();
            // 赋值生效、暂存后的数据（或者数组）
            versionChangeRespData.setNewDynamicObjects(dynamicObjects);
            // 获取事件组id并返回
            versionChangeRespData.setEventId(hisVersionParamBo.getEventId());
            // 实体编码赋值返回
            versionChangeRespData.setEntityNumber(hisVersionParamBo.getEntityNumber());
            hisResponse.setData(versionChangeRespData);
            long endTime = System.currentTimeMillis();
            LOGGER.info(String.format("noLineTimeHisVersionChange-consume-time:%s", endTime - startTime));
            return hisResponse;
        }
        // Reached for every operation type other than NO_TIME_SAVE_VERSION, after both emptiness
        // checks have passed.
        throw new KDBizException(String.format(ResManager.loadKDString("无此操作类型:%s", "HisModelController_2", "hrmp-hbp-business", new Object[0]), operateType));
    }

    @Override
    public DynamicObject[] handleNoLineData(HisVersionParamBo hisVersionParamBo) {
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        // A null or zero-length array is rejected before any ids are generated or anything is
        // saved.
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            throw new KDBizException(ResManager.loadKDString("待处理数据不能为空.", "HisModelController_3", "hrmp-hbp-business", new Object[0]));
        }
        // Collects the rows the caller should treat as current: a new current row, an existing
        // current row after update, or a current draft row that was made effective.
        List<DynamicObject> curDyLists = Lists.newArrayListWithCapacity(16);
        // 实体编码
        String entityNumber = hisVersionParamBo.getEntityNumber();
        // 立即生效
        if (hisVersionParamBo.isEffImmediately()) {
            // 记录事件
            Map<Object, Object> relEventMap = Maps.newHashMapWithExpectedSize(16);

            //存生效和待生效(新增)需要保存的数据
            DynamicObjectCollection saveDyCol = new DynamicObjectCollection();
            //处理事件需要的参数map
            Map<String, Object> allMaps = setAllMaps(dynamicObjects, entityNumber);
            // First pass, over rows that carry a boid but are not current-version drafts. Each
            // such row is turned in place into an effective, non-current history row. This pass
            // has to run before the second loop because it sets iscurrentversion to 0 on these
            // objects, which is what later sends them to the update branch in updateEffectDy
            // rather than the draft-activation branch.
            Arrays.stream(dynamicObjects).forEach(dy -> {

                long boid = dy.getLong("boid");
                // 数据中有boid说明是修改历史数据, 当前版本的暂存数据在后面单独处理
                if (boid != 0 && (!dy.getBoolean("iscurrentversion") || !HRStringUtils.equals(EnumHisDataVersionStatus.TEMP.getStatus(), dy.getString("datastatus")))) {
                    // Cleared first, but addParamDyCol sets the status to EFFECTING again straight
                    // away.
                    dy.set("datastatus", null);
                    // 保存传入数据为生效的历史数据
                    addParamDyCol(dy, allMaps, relEventMap, entityNumber);
                }
            });
            // Null when no input row has a boid, because setAllMaps then returns before adding
            // this key; the isNotEmpty check treats null as empty.
            DynamicObjectCollection paramDyCol = (DynamicObjectCollection) allMaps.get("paramDyCol");
            // 批量保存
            if (CollectionUtils.isNotEmpty(paramDyCol)) {
                // 赋值版本号
                HisVersionNumberService.getInstance().calcVersionNumber(entityNumber, paramDyCol.toArray(new DynamicObject[0]));
                // These history rows are saved before the second pass. Their version numbers are
                // calculated just before the save.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
                serviceHelper.save(paramDyCol);
            }

            //影响的附件数据
            List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList = null;

            // When attachment handling is off the list stays null, and saveEffectDy and
            // updateEffectDy skip adding source links.
            if (hisVersionParamBo.isNeedProcessAttachment()) {
                hisAttachmentSourceIdBoList = Lists.newArrayListWithExpectedSize(16);
            }

            // 新增数据: 作为当前数据, boid指向自己
            // 更新数据: 找到boid对应的当前生效数据并修改为传入数据
            for (DynamicObject dynamicObject : dynamicObjects) {
                // 根据boid是否为空判断是否是更新数据
                long boid = dynamicObject.getLong("boid");
                // A boid of 0 means a new record. A non-zero boid means an existing record, and by
                // this point the first pass has already changed the row unless it is a
                // current-version draft.
                if (boid == 0) {
                    // 新增数据, 生成当前版本和历史版本
                    saveEffectDy(dynamicObject, entityNumber, curDyLists, relEventMap, saveDyCol, hisAttachmentSourceIdBoList);
                } else {
                    // 对已有数据进行修改
                    updateEffectDy(dynamicObject, entityNumber, curDyLists, relEventMap, allMaps, hisAttachmentSourceIdBoList);
                }
            }

            if (CollectionUtils.isNotEmpty(saveDyCol)) {
                // Only the history copies get a version number here; the current rows that
                // saveEffectDy creates are filtered out by iscurrentversion.
                List<DynamicObject> relEffectDys = saveDyCol.stream().filter(dy -> !dy.getBoolean("iscurrentversion")).collect(Collectors.toList());
                HisVersionNumberService.getInstance().calcVersionNumber(entityNumber, relEffectDys.toArray(new DynamicObject[0]));
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
                serviceHelper.save(saveDyCol);
            }

            // Holds deleted history rows and updated current rows from updateEffectDy. It is saved
            // after saveDyCol and is absent or empty when no row had a boid.
            DynamicObjectCollection updateEffectDyCol = (DynamicObjectCollection) allMaps.get("updateEffectDyCol");
            if (CollectionUtils.isNotEmpty(updateEffectDyCol)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
                serviceHelper.save(updateEffectDyCol);
            }

            //处理附件
            if (hisVersionParamBo.isNeedProcessAttachment()) {
                // Runs after every row has been saved, so the source-to-target id pairs point at
                // persisted rows.
                processAttachment(hisAttachmentSourceIdBoList, hisVersionParamBo, entityNumber);
            }

            if (MapUtils.isNotEmpty(relEventMap)) {
                // relEventMap has one entry per input row id, so its size is the number of rows
                // that produced events. One entry gives batch type 1, and more than one gives 2 or
                // 3 depending on the atomic flag.
                if (relEventMap.size() == 1) {
                    relEventMap.put("eventbatchtype", "1");
                } else {
                    if (hisVersionParamBo.isAtomicTrans()) {
                        // 原子性
                        relEventMap.put("eventbatchtype", "2");
                    } else {
                        // 分批
                        relEventMap.put("eventbatchtype", "3");
                    }
                }
                // The event id returned by the save replaces the one on the parameter object,
                // which noLineTimeHisVersionChange then copies into the response.
                Map<String, Object> returnEventGroupMap = HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dynamicObjects, relEventMap, hisVersionParamBo.getEventId());
                // 事件id
                hisVersionParamBo.setEventId((Long) returnEventGroupMap.get("eventId"));
            }
        } else {
            // 暂存
            Map<String, Object> allTempMaps = getAllTempMaps(dynamicObjects, entityNumber);
            // Draft path: no event is recorded, no version number is calculated, and every changed
            // row is gathered into tempDyCol for a single save.
            Arrays.stream(dynamicObjects).forEach(dy -> saveTempDy(dy, entityNumber, curDyLists, allTempMaps));
            DynamicObjectCollection tempDyCol = (DynamicObjectCollection) allTempMaps.get("tempDyCol");
            // 批量保存暂存数据
            if (CollectionUtils.isNotEmpty(tempDyCol)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
                serviceHelper.save(tempDyCol);
            }
        }
        // Empty when, for example, every draft input overwrote an existing draft row, because that
        // case adds nothing to curDyLists.
        return curDyLists.toArray(new DynamicObject[0]);
    }

    /**
     * Converts an input row that points at an existing record into a new effective history row and
     * puts it in paramDyCol. Its event list is stored under its id so that updateEffectDy can
     * append to the same list later.
     */
    private void addParamDyCol(DynamicObject dynamicObject, Map<String, Object> allMaps, Map<Object, Object> relEventMap, String entityNumber) {
        DynamicObjectCollection paramDyCol = (DynamicObjectCollection) allMaps.get("paramDyCol");
        List<Map<String, Object>> relEventMapLists = Lists.newArrayListWithExpectedSize(16);
        // A row without an id gets one here, so that the event entry and the id-to-sourcevid link
        // made later in updateEffectDy have a key.
        if (dynamicObject.getLong("id") == 0) {
            Long id = ORM.create().genLongId(entityNumber);
            dynamicObject.set("id", id);
        }
        // Built before the status fields below are changed, so it reflects the row as received
        // apart from the cleared datastatus.
        Map<String, Object> relToTempMap = HisModelNonEventUtil.getRelToEventMap(dynamicObject);
        relEventMapLists.add(relToTempMap);
        //根据参数状态生效
        dynamicObject.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        // 非当前版本
        dynamicObject.set("iscurrentversion", "0");
        // 不能是修改的状态
        dynamicObject.set("ismodify", "0");
        // 设置masterid
        setDyMasterid(entityNumber, dynamicObject);
        // The row is saved as a new insert under its own id, so it gets creation info, not modify
        // info.
        DynamicObjectCommonService.getInstance().setSimpleNewInfo(dynamicObject);
        LOGGER.info("updateEffectDy-with-boid-no-curversion-dy : {}", dynamicObject.getLong("id"));
        paramDyCol.add(dynamicObject);
        // Keyed by the input row's id. updateEffectDy looks up this same id and appends to this
        // same list object.
        relEventMap.put(dynamicObject.getLong("id"), relEventMapLists);
    }

    /**
     * 根据传入数据查询暂存数据和当前数据
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Object> getAllTempMaps(DynamicObject[] dynamicObjects, String entityNumber) {
        // Always contains tempDyCol. It contains idToTempDyMaps and idToCurDyMaps only when at
        // least one input row has a non-zero boid, which is also the only case in which saveTempDy
        // reads them.
        Map<String, Object> allTempMaps = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection tempDyCol = new DynamicObjectCollection();
        allTempMaps.put("tempDyCol", tempDyCol);
        // 非事件类暂存, 用户如果用boid传数据则说明是对数据的修改, 否则是新增数据, 对于修改要对暂存数据有判断是否包含

        // 只查看有boid的数据
        Set<Long> boidSet = Arrays.stream(dynamicObjects)
                .filter(dy -> {
                    long boid = dy.getLong("boid");
                    return boid != 0;
                })
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(boidSet)) {
            // 查询boid相同的暂存数据
            QFilter boidFilter = new QFilter("boid", "in", boidSet);
            QFilter dataStatusQfiter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus());
            // Loads the existing drafts for the given boids. Collectors.toMap below throws
            // IllegalStateException if two drafts share a boid, so each record is expected to have
            // at most one draft.
            DynamicObject[] tempDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber, boidFilter.and(dataStatusQfiter));
            // boid到暂存数据的map
            Map<Long, DynamicObject> idToTempDyMaps = Arrays.stream(tempDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
            allTempMaps.put("idToTempDyMaps", idToTempDyMaps);
            // id为boid的当前数据map
            DynamicObject[] curDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber, new QFilter("id", "in", boidSet));
            // Current rows are found by id equal to boid, because a current row's boid points at
            // itself.
            Map<Long, DynamicObject> idToCurDyMaps = Arrays.stream(curDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
            allTempMaps.put("idToCurDyMaps", idToCurDyMaps);
        }
        return allTempMaps;
    }

    /**
     * 封装 需要处理保存的数据到集合中方便统一处理
     */
    private Map<String, Object> setAllMaps(DynamicObject[] dynamicObjects, String entityNumber) {
        // Preloads everything the effective path needs in a few bulk queries. It returns a map
        // with only the default-free keys when no input has a boid, and fails fast if any input id
        // is rejected by the repository check.
        Map<String, Object> allMaps = Maps.newHashMapWithExpectedSize(16);
        // 需要更新的生效数据和需要保存的历史数据
        DynamicObjectCollection updateEffectDyCol = new DynamicObjectCollection();
        DynamicObjectCollection paramDyCol = new DynamicObjectCollection();

        // Only non-zero ids are checked. New rows with no id cannot match an existing record.
        Set<Long> idSet = new HashSet<>(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dy -> {
            long id = dy.getLong("id");
            if (id != 0) {
                idSet.add(id);
            }
        });
        Set<Long> oldIdSet = null;
        if (CollectionUtils.isNotEmpty(idSet)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            // The set returned here is tested against the input ids. Any hit rejects the whole
            // request before anything is changed.
            oldIdSet = HisCommonEntityRepository.getEffectVersionBoId(serviceHelper, idSet);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            if (oldIdSet != null && oldIdSet.contains(id)) {
                throw new KDBizException(ResManager.loadKDString("该数据已确认变更成功，不允许再次变更", "AbstractHisSaveVersion_4", "hrmp-hbp-business", new Object[0]));
            }
        }
        Set<Long> boidSet = Arrays.stream(dynamicObjects)
                .filter(dy -> {
                    long boid = dy.getLong("boid");
                    return boid != 0;
                })
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toSet());
        // Returns without the collection keys. The first pass in handleNoLineData never calls
        // addParamDyCol in this case, so the missing paramDyCol is not dereferenced.
        if (CollectionUtils.isEmpty(boidSet)) {
            return allMaps;
        }

        // 查出id=boid的当前生效数据, id=sourcevid的历史数据, boid对应的暂存数据
        DynamicObject[] curDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber, new QFilter("id", "in", boidSet));
        Map<Long, DynamicObject> idToCurDyMaps = Arrays.stream(curDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        // Each current row's sourcevid names its effective history row. These history rows are
        // fetched in one query, and updateEffectDy later marks them DELETED.
        Set<Long> sourceIdSet = Arrays.stream(curDys).map(dy -> dy.getLong("sourcevid")).collect(Collectors.toSet());
        DynamicObject[] relEffectDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber, new QFilter("id", "in", sourceIdSet));
        Map<Long, DynamicObject> idToRelEffectDyMaps = Arrays.stream(relEffectDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        QFilter boidFilter = new QFilter("boid", "in", boidSet);
        QFilter dataStatusQfiter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus());
        // Only the listed fields are read, which covers the id comparison and status checks in
        // updateEffectDy.
        DynamicObject[] tempDys = HisCommonEntityRepository.queryOriginalArray(entityNumber,
                boidFilter.and(dataStatusQfiter),
                "id,datastatus,modifytime,modifier,ismodify,boid");
        // Keyed by boid, and it has the same at-most-one-draft-per-boid rule as the toMap in
        // getAllTempMaps.
        Map<Long, DynamicObject> idToTempDyMaps = Arrays.stream(tempDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
        allMaps.put("idToCurDyMaps", idToCurDyMaps);
        allMaps.put("idToRelEffectDyMaps", idToRelEffectDyMaps);
        allMaps.put("idToTempDyMaps", idToTempDyMaps);
        allMaps.put("updateEffectDyCol", updateEffectDyCol);
        allMaps.put("paramDyCol", paramDyCol);
        return allMaps;
    }

    /**
     * 非事件类暂存
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveTempDy(DynamicObject nonTimeHisDy, String entityNumber, List<DynamicObject> curDyLists, Map<String, Object> allTempMaps) {

        // The id is assigned first because the new-record branch below copies it into boid and
        // masterid.
        if (nonTimeHisDy.getLong("id") == 0) {
            // 根据实体编码生成id,设置为传入数据的id
            Long id = ORM.create().genLongId(entityNumber);
            nonTimeHisDy.set("id", id);
        }
        // Every branch adds at least one row to this shared collection, and handleNoLineData saves
        // it once after all inputs are processed.
        DynamicObjectCollection tempDyCol = (DynamicObjectCollection) allTempMaps.get("tempDyCol");
        // 如果boid为空则说明是新增, 直接保存
        if (nonTimeHisDy.getLong("boid") == 0) {
            // 历史数据作为当前数据
            // 当前数据boid指向自己id
            nonTimeHisDy.set("boid", nonTimeHisDy.getLong("id"));
            // 是当前版本
            nonTimeHisDy.set("iscurrentversion", "1");
            // 暂存
            nonTimeHisDy.set("datastatus",  EnumHisDataVersionStatus.TEMP.getStatus());
            // 设置masterid
            setDyMasterid(entityNumber, nonTimeHisDy);
            // 设置最简系统字段信息
            DynamicObjectCommonService.getInstance().setSimpleNewInfo(nonTimeHisDy);
            // Example: an input row with id 0 and boid 0 gets a generated id, say 900, then boid
            // 900 and masterid 900. It is saved as a current draft and also returned as current.
            tempDyCol.add(nonTimeHisDy);
            curDyLists.add(nonTimeHisDy);
        } else {
            // 非生效前多次暂存, 查看map中是否存在同boid的暂存数据, 存在则将以前数据直接覆盖
            Map<Long, DynamicObject> idToTempDyMaps = (Map<Long, DynamicObject>) allTempMaps.get("idToTempDyMaps");
            // Present only when the boid was non-zero, because getAllTempMaps then loaded the
            // drafts for that boid.
            DynamicObject tempDy = idToTempDyMaps.get(nonTimeHisDy.getLong("boid"));
            // 存在以前的暂存数据, 覆盖
            if (!HRObjectUtils.isEmpty(tempDy)) {

                // 矫正引用类型的id
                DataEntityPropertyCollection properties = nonTimeHisDy.getDataEntityType().getProperties();
                // For base-data properties whose value came in as a bare Long id, the value is
                // also written to the matching "<name>_id" property before the copy.
                for (IDataEntityProperty iDataEntityProperty : properties) {
                    if ((iDataEntityProperty instanceof BasedataProp) && (nonTimeHisDy.get(iDataEntityProperty.getName()) instanceof Long)) {
                        String propertyName = String.format("%s_id", iDataEntityProperty.getName());
                        nonTimeHisDy.set(propertyName, nonTimeHisDy.get(iDataEntityProperty.getName()));
                    }
                }

                // The existing draft keeps its own id, creator info and status flags; only the
                // business fields are taken from the input.
                Set<String> excludeFields = Sets.newHashSetWithExpectedSize(16);
                excludeFields.add("id");
                excludeFields.add("creator");
                excludeFields.add("creator_id");
                excludeFields.add("createtime");
                // 状态不覆盖
                excludeFields.add("datastatus");
                excludeFields.add("ismodify");
                excludeFields.add("iscurrentversion");
                // Copies onto the loaded draft. The input object itself is not saved in this
                // branch, and nothing is added to curDyLists.
                HRDynamicObjectUtils.copy(nonTimeHisDy, tempDy, excludeFields, true);
                // 设置masterid，抵消上面为空被复制
                setDyMasterid(entityNumber, tempDy);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(tempDy);
                // The existing draft row is saved in place of a new one, so repeated drafting of
                // one record keeps a single draft row.
                tempDyCol.add(tempDy);
            } else {
                // 存在生效的数据 直接进行修改 ismodify置为1
                Map<Long, DynamicObject> idToCurDyMaps = (Map<Long, DynamicObject>) allTempMaps.get("idToCurDyMaps");
                // With no earlier draft, the boid has to match a loaded current row, otherwise the
                // request fails.
                DynamicObject nonLineRelCurEffectingDy = idToCurDyMaps.get(nonTimeHisDy.getLong("boid"));
                if (HRObjectUtils.isEmpty(nonLineRelCurEffectingDy)) {
                    throw new KDBizException(ResManager.loadKDString("当前暂存版本无关联生效中的数据.", "HisModelController_6", "hrmp-hbp-business", new Object[0]));
                } else {
                    // The new draft is stored as a non-current copy, and the current row stays as
                    // it is apart from its modify flag.
                    nonTimeHisDy.set("ismodify", "1");
                    // 更新为生效前不是当前版本
                    nonTimeHisDy.set("iscurrentversion", "0");
                    // 暂存
                    nonTimeHisDy.set("datastatus",  EnumHisDataVersionStatus.TEMP.getStatus());
                    // 设置masterid
                    setDyMasterid(entityNumber, nonTimeHisDy);
                    DynamicObjectCommonService.getInstance().setSimpleNewInfo(nonTimeHisDy);
                    tempDyCol.add(nonTimeHisDy);
                    // Marks the current row as having a pending draft. It is saved alongside the
                    // draft and returned to the caller as the current row.
                    nonLineRelCurEffectingDy.set("ismodify", "1");
                    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(nonLineRelCurEffectingDy);
                    tempDyCol.add(nonLineRelCurEffectingDy);
                    curDyLists.add(nonLineRelCurEffectingDy);
                }
            }
        }
    }

    /**
     * Handles an input row with a boid during the effective path. A current-version draft is
     * activated through toEffectCurTempData. Otherwise the current row is overwritten with the
     * input's data, its old history row is marked deleted, and it is linked to the history row
     * that the first pass created from the input.
     */
    private void updateEffectDy(DynamicObject nonTimeHisDy, String entityNumber, List<DynamicObject> curDyLists, Map<Object, Object> relEventMap, Map<String, Object> allMaps, List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList) {
        // 当前数据boid指向的就是生效的数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // For rows handled by addParamDyCol this returns the list already stored in relEventMap,
        // so items added below show up in the map without another put.
        List<Map<String, Object>> relEventMapLists = (List<Map<String, Object>>) relEventMap.get(nonTimeHisDy.getLong("id"));
        if (CollectionUtils.isEmpty(relEventMapLists)) {
            // 记录要打标的事件
            relEventMapLists = Lists.newArrayListWithExpectedSize(16);
        }
        // 1. 传入当前版本的暂存数据, 直接使其生效
        // 2. 否则用传入数据修改当前生效数据
        if (nonTimeHisDy.getBoolean("iscurrentversion") && HRStringUtils.equals(nonTimeHisDy.getString("datastatus"), EnumHisDataVersionStatus.TEMP.getStatus())) {
            // 使当前暂存数据生效
            toEffectCurTempData(serviceHelper, nonTimeHisDy, relEventMap, relEventMapLists);
            curDyLists.add(nonTimeHisDy);
        } else {
            Map<Long, DynamicObject> idToCurDyMaps = (Map<Long, DynamicObject>) allMaps.get("idToCurDyMaps");
            // Looked up by boid, because a current row's id equals the boid that its versions
            // carry.
            DynamicObject nonLineRelCurEffectingDy = idToCurDyMaps.get(nonTimeHisDy.getLong("boid"));
            if (HRObjectUtils.isEmpty(nonLineRelCurEffectingDy)) {
                throw new KDBizException(ResManager.loadKDString("无当前版本生效中的数据.", "HisModelController_4", "hrmp-hbp-business", new Object[0]));
            }
            Map<Long, DynamicObject> idToRelEffectDyMaps = (Map<Long, DynamicObject>) allMaps.get("idToRelEffectDyMaps");

            // The current row's sourcevid names the history row it was last built from. That row
            // is replaced below.
            DynamicObject nonLineRelHisDy = idToRelEffectDyMaps.get(nonLineRelCurEffectingDy.getLong("sourcevid"));
            if (HRObjectUtils.isEmpty(nonLineRelHisDy)) {
                throw new KDBizException(ResManager.loadKDString("当前生效中版本无关联的历史数据.", "HisModelController_5", "hrmp-hbp-business", new Object[0]));
            }
            DynamicObjectCollection updateEffectDyCol = (DynamicObjectCollection) allMaps.get("updateEffectDyCol");
            // 记录已生效但被修改的数据id，打标签
            Map<String, Object> relToHisMap = HisModelNonEventUtil.getRelToEventMap(nonLineRelHisDy);
            // The replaced history row is logged for the event before its status is changed.
            relEventMapLists.add(relToHisMap);
            // 设置原数据为删除态
            nonLineRelHisDy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(nonLineRelHisDy);
            // 删除态非修改状态
            nonLineRelHisDy.set("ismodify", "0");

            // Saved in the later batch together with the updated current row, not on its own.
            updateEffectDyCol.add(nonLineRelHisDy);

            // 保留原来的id、创建信息、当前版本标识和版本号
            Set<String> excludeFields = Sets.newHashSetWithExpectedSize(16);
            // Keeps the current row's identity, creator info, current flag and version number,
            // while the input's business fields and status replace the rest.
            excludeFields.add("id");
            excludeFields.add("creator");
            excludeFields.add("creator_id");
            excludeFields.add("createtime");
            excludeFields.add("iscurrentversion");
            excludeFields.add("hisversion");
            HRDynamicObjectUtils.copy(nonTimeHisDy, nonLineRelCurEffectingDy, excludeFields, true);
            // Example: input id 501 with boid 100, and current row 100 with sourcevid 300. Row 300
            // becomes DELETED, row 100 takes the input's fields, and sourcevid becomes 501, the
            // history row the first pass saved.
            nonLineRelCurEffectingDy.set("sourcevid", nonTimeHisDy.getLong("id"));
            // 设置masterid
            setDyMasterid(entityNumber, nonLineRelCurEffectingDy);
            // 根据是否存在其他暂存数据设置ismodify
            Map<Long, DynamicObject> idToTempDyMaps = (Map<Long, DynamicObject>) allMaps.get("idToTempDyMaps");
            DynamicObject tempBDy = idToTempDyMaps.get(nonTimeHisDy.getLong("boid"));
            // A draft for the same boid that is not the input itself means another edit is still
            // pending, so the current row stays flagged as modified. A draft that is the input
            // row, or no draft at all, clears the flag.
            if (!HRObjectUtils.isEmpty(tempBDy) && tempBDy.getLong("id") != nonTimeHisDy.getLong("id")) {
                // 存在暂存数据且不是传入数据, 标记当前数据为被修改过
                nonLineRelCurEffectingDy.set("ismodify", "1");
            } else {
                nonLineRelCurEffectingDy.set("ismodify", "0");
            }

            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(nonLineRelCurEffectingDy);
            LOGGER.info("updateEffectDy-curversion-dy : {}", nonLineRelCurEffectingDy.getLong("id"));
            updateEffectDyCol.add(nonLineRelCurEffectingDy);
            curDyLists.add(nonLineRelCurEffectingDy);

            // Records that attachments move from the input row to the updated current row.
            // firstVersion is false because the record already existed.
            if (hisAttachmentSourceIdBoList != null) {
                HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                hisAttachmentSourceIdBo.setSourceId(nonTimeHisDy.getLong("id"));
                hisAttachmentSourceIdBo.setId(nonLineRelCurEffectingDy.getLong("id"));
                hisAttachmentSourceIdBo.setFirstVersion(false);
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);
            }
        }
    }

    /**
     * 处理即将生效的当前版本暂存数据
     */
    @ExcludeFromJacocoGeneratedReport
    private void toEffectCurTempData(HRBaseServiceHelper serviceHelper, DynamicObject nonTimeHisDy, Map<Object, Object> relEventMap, List<Map<String, Object>> relEventMapLists) {
        // 新建生效的历史数据
        DynamicObject relHisEffectDy = serviceHelper.generateEmptyDynamicObject();
        // Only id and the current flag are left out, so the new history row takes everything else,
        // including the draft's boid, from the current draft.
        Set<String> excludeFields = Sets.newHashSetWithExpectedSize(16);
        excludeFields.add("id");
        excludeFields.add("iscurrentversion");
        // The new history row gets a fresh id once the copy has completed.
        HRDynamicObjectUtils.copy(nonTimeHisDy, relHisEffectDy, excludeFields, true);
        // 生成id并设置
        relHisEffectDy.set("id", ORM.create().genLongId(serviceHelper.getEntityName()));
        // 记录新建数据的id, 打标签
        Map<String, Object> relToEventMap = HisModelNonEventUtil.getRelToEventMap(relHisEffectDy);
        relEventMapLists.add(relToEventMap);
        // This row was skipped by the first pass, so it has no event entry yet, and the list is
        // registered under the draft's id here.
        relEventMap.put(nonTimeHisDy.getLong("id"), relEventMapLists);
        // 根据参数状态生效
        relHisEffectDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        // 非当前版本
        relHisEffectDy.set("iscurrentversion", "0");
        // 计算版本号
        HisVersionNumberService.getInstance().calcVersionNumber(serviceHelper.getEntityName(), new DynamicObject[]{relHisEffectDy});
        // 设置masterid
        setDyMasterid(serviceHelper.getEntityName(), relHisEffectDy);
        // 设置系统信息
        DynamicObjectCommonService.getInstance().setSimpleNewInfo(relHisEffectDy);
        // 保存历史数据
        serviceHelper.saveOne(relHisEffectDy);

        // 当前版本暂存数据生效
        nonTimeHisDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());

        // The draft row stays the current version, now effective and linked to the history row
        // created above; both rows are saved individually.
        nonTimeHisDy.set("sourcevid", relHisEffectDy.getLong("id"));
        // 修改暂存状态数据的修改人等信息
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(nonTimeHisDy);
        // 保存暂存状态数据
        serviceHelper.saveOne(nonTimeHisDy);
    }

    /**
     * Creates a new record as two rows: the input becomes the current row, with boid and masterid
     * equal to its own id, and a copy becomes its effective history row. Both rows go into
     * saveDyCol for the batched save in handleNoLineData.
     */
    private void saveEffectDy(DynamicObject nonTimeHisDy, String entityNumber, List<DynamicObject> curDyLists, Map<Object, Object> relEventMap, DynamicObjectCollection saveDyCol, List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // 新增数据直接生效
        nonTimeHisDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        // Example: with no input id, the row gets, say, id 700, so boid is 700; the history copy
        // gets id 701, and the current row's sourcevid becomes 701.
        if (nonTimeHisDy.getLong("id") == 0) {
            // 根据实体编码生成id,设置为传入数据的id
            Long id = ORM.create().genLongId(entityNumber);
            nonTimeHisDy.set("id", id);
        }
        // 当前数据boid指向自己id
        nonTimeHisDy.set("boid", nonTimeHisDy.getLong("id"));
        nonTimeHisDy.set("iscurrentversion", "1");

        // Runs before the copy below, so the history row first inherits this creation info and
        // then receives its own.
        DynamicObjectCommonService.getInstance().setSimpleNewInfo(nonTimeHisDy);
        // 原数据拷贝为历史数据
        DynamicObject relEffectDy = serviceHelper.generateEmptyDynamicObject();
        // 主动生成id 方便关联id
        Long relEffectDyId = ORM.create().genLongId(entityNumber);
        // The history id is generated before the copy so that the event entry and the attachment
        // link can refer to it.
        relEffectDy.set("id", relEffectDyId);
        // 记录要打标的事件
        List<Map<String, Object>> relEventMapLists = Lists.newArrayListWithExpectedSize(16);
        // Built from relEffectDy while only its id has been set, since the copy of the business
        // fields happens afterwards.
        Map<String, Object> relToEventMap = HisModelNonEventUtil.getRelToEventMap(relEffectDy);
        relEventMapLists.add(relToEventMap);
        relEventMap.put(nonTimeHisDy.getLong("id"), relEventMapLists);

        Set<String> excludeFields = new HashSet<>();
        excludeFields.add("id");
        // Everything except id is copied, including boid and the EFFECTING status, so the history
        // row points at the new current row.
        HRDynamicObjectUtils.copy(nonTimeHisDy, relEffectDy, excludeFields, true);

        // The copy carried over the current flag, so it is reset here to make this the non-current
        // history row.
        relEffectDy.set("iscurrentversion", "0");
        // 设置masterid
        setDyMasterid(entityNumber, relEffectDy);
        nonTimeHisDy.set("sourcevid", relEffectDy.getLong("id"));
        // 设置masterid
        setDyMasterid(entityNumber, nonTimeHisDy);

        DynamicObjectCommonService.getInstance().setSimpleNewInfo(relEffectDy);
        LOGGER.info("curversion-dy : {}", nonTimeHisDy.getLong("id"));
        LOGGER.info("no-curversion-dy : {}", relEffectDy.getLong("id"));
        // 批量保存
        saveDyCol.add(nonTimeHisDy);
        // Both rows are saved together later; handleNoLineData gives a version number only to this
        // non-current one.
        saveDyCol.add(relEffectDy);
        curDyLists.add(nonTimeHisDy);

        // firstVersion is true: attachments move from the input id to the new history row's id.
        if (hisAttachmentSourceIdBoList != null) {
            HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
            hisAttachmentSourceIdBo.setSourceId(nonTimeHisDy.getLong("id"));
            hisAttachmentSourceIdBo.setId(relEffectDyId);
            hisAttachmentSourceIdBo.setFirstVersion(true);
            hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void setDyMasterid(String entityNumber, DynamicObject dy) {
        // The metadata lookup runs on every call and decides whether the entity defines masterid
        // at all.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        IDataEntityProperty iDataEntityProperty = dataEntityType.getProperties().get("masterid");
        // For entities without a masterid property the row is left unchanged. Otherwise masterid
        // is set to the row's own id, so the row must already have its final id.
        if (Objects.nonNull(iDataEntityProperty)) {
            dy.set("masterid", dy.getLong("id"));
        }
    }

    /**
     * 处理附件
     */
    private void processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList, HisVersionParamBo hisVersionParamBo, String entityNumber) {
        // Repeats the caller's check. When the flag is off the list is null, and this return keeps
        // it from reaching the attachment service.
        if (!hisVersionParamBo.isNeedProcessAttachment()) {
            return;
        }
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = hisVersionParamBo.getMapHisAttachmentBos();
        // Pairs each source id with its target row id and applies the attachments that the caller
        // supplied, grouped by id in the map.
        HisAttachmentService.processAttachment(hisAttachmentSourceIdBoList, mapHisAttachmentBos, entityNumber);
    }
}
