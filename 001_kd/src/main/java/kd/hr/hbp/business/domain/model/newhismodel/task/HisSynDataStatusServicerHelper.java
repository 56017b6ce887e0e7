/*
 * Recomputes the data status of history versions for entities built on nine time-sequence
 * templates, and writes the results back to their current versions. synByBo and the deprecated
 * synBaseData find the entities through entity metadata and hand each qualifying entity to
 * processData. processData takes boIds needing sync in partitions, loads their current and version
 * rows, recalculates datastatus from bsed/bsled, runs personal-data calculation and
 * current-version write-back, then saves both kinds of row and publishes a history event inside
 * one transaction per partition. synByBo also drops ignored and task-config-excluded entities,
 * calls validation services configured in hrcs_taskconfig, skips the boIds they report, and
 * reconciles those reports with stored hrcs_hissyncerror rows. The optional map passed down the
 * calls collects saved current rows per entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusValidateResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntityValidateErrorMsgBo;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisSyncDataStatusRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class HisSynDataStatusServicerHelper {
    private static final Log LOGGER = LogFactory.getLog(HisSynDataStatusServicerHelper.class);

    /**
     * 是否为当前版本
     */
    public static final String IS_CURRENT_VERSION = "iscurrentversion";

    /**
     * boid
     */
    public static final String BOID = "boid";

    /**
     * Partition size for boIds. For example, 2500 pending boIds become partitions of 1000, 1000
     * and 500, and each partition is saved in its own transaction.
     */
    private static final int MAX_FETCH_BOID = 1000;

    /**
     * 管控基础数据
     *
     * @param appIds
     * @return
     */
    @Deprecated
    public static Map<String, DynamicObject[]> synBaseData(List<String> appIds) {
        // Runs every entity of the nine templates under appIds through processData, skipping
        // entities referenced in hrcs_edentity. The per-entity result lists are discarded, so the
        // only output is the map. For each entity it holds the current rows saved by that entity's
        // last successful partition, and it loses the entity after a failed save.
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_entitymeta");
        QFilter hisBuSideTimeSeqFilter = new QFilter("number", "=", "hbp_hisbusidetimeseqtpl");
        QFilter hisBuTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutimeseqtpl");
        QFilter hisTimeSeqFilter = new QFilter("number", "=", "hbp_histimeseqtpl");
        QFilter hisBuGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisbugrptimeseqtpl");
        QFilter hisGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisgrptimeseqtpl");
        QFilter hisBuTreeTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutreetimeseqtpl");
        QFilter hisTreeTimeSeqFilter = new QFilter("number", "=", "hbp_histreetimeseqtpl");
        QFilter oriminTimeSeqFilter = new QFilter("number", "=", "hbp_orimintimeseqtpl");

        QFilter oriTimeSeqFilter = new QFilter("number", "=", "hbp_oritimeseqtpl");
        Map<String, DynamicObject[]> map = new HashMap<>();
        batchProcessData(metaHelper, appIds, hisBuSideTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisBuTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisBuGrpTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisGrpTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisBuTreeTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisTreeTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, oriminTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, oriTimeSeqFilter, map);
        return map;
    }

    public static HrApiResponse<HisSyncStatusResponseBo> synByBo(HisSyncStatusParamBo hisSyncStatusParamBo) {
        // Runs the nine template filters in a fixed order and concatenates their results, so the
        // response holds one HisSyncStatusEntityDataBo per entity that was not ignored or
        // excluded. No map is passed, and exceptions inside processData are logged rather than
        // returned, so the response is still built when an entity fails.
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_entitymeta");
        QFilter hisBuGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisbugrptimeseqtpl");
        QFilter hisGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisgrptimeseqtpl");
        QFilter hisBuSideTimeSeqFilter = new QFilter("number", "=", "hbp_hisbusidetimeseqtpl");
        QFilter hisBuTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutimeseqtpl");
        QFilter hisTimeSeqFilter = new QFilter("number", "=", "hbp_histimeseqtpl");
        QFilter oriminTimeSeqFilter = new QFilter("number", "=", "hbp_orimintimeseqtpl");
        QFilter oriTimeSeqFilter = new QFilter("number", "=", "hbp_oritimeseqtpl");

        QFilter hisBuTreeTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutreetimeseqtpl");
        QFilter hisTreeTimeSeqFilter = new QFilter("number", "=", "hbp_histreetimeseqtpl");

        List<HisSyncStatusEntityDataBo> hisSyncStatusEntityDataBoList = batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuSideTimeSeqFilter);
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuGrpTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisGrpTimeSeqFilter));

        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuTreeTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisTreeTimeSeqFilter));

        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, oriminTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, oriTimeSeqFilter));
        HrApiResponse<HisSyncStatusResponseBo> response = new HrApiResponse<>();
        HisSyncStatusResponseBo hisSyncStatusResponseBo = new HisSyncStatusResponseBo();
        hisSyncStatusResponseBo.setHisSyncStatusEntityDataBoList(hisSyncStatusEntityDataBoList);

        response.setData(hisSyncStatusResponseBo);
        return response;
    }

    /**
     * 查询单据数据处理
     *
     * @param entityNumber
     * @param map
     */
    public static HisSyncStatusEntityDataBo processData(String entityNumber, List<Long> excludeBoId, Map<String, DynamicObject[]> map) {
        // Returns the entity number together with the boIds recorded partition by partition. On an
        // exception, the boIds gathered so far are kept, so the list can be partial.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        HisSyncStatusEntityDataBo hisSyncStatusEntityDataBo = new HisSyncStatusEntityDataBo();
        hisSyncStatusEntityDataBo.setEntityNumber(entityNumber);
        hisSyncStatusEntityDataBo.setBoIds(Lists.newArrayListWithExpectedSize(256));
        try {
            final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            // An entity whose MainEntityType has an empty alias is returned with an empty boId
            // list, without querying any boIds.
            if (StringUtils.isEmpty(dataEntityType.getAlias())) {
                return hisSyncStatusEntityDataBo;
            }
            boolean isBreak = false;
            // The do-while queries the repository for boIds needing sync again after every fully
            // processed round, and ends when a partition returns true (no data, or a failed save)
            // or the query comes back empty after exclusions.
            do {
                List<Long> boIdList = HisSyncDataStatusRepository.getInstance().getNeedSyncVersion(serviceHelper);
                // Excluded boIds are removed from every fresh query, so boIds that failed
                // validation stay pending but are never processed here. If nothing else remains,
                // the method returns.
                boIdList.removeIf(excludeBoId::contains);
                if (CollectionUtils.isEmpty(boIdList)) {
                    return hisSyncStatusEntityDataBo;
                }
                isBreak = false;
                // 分批处理
                List<List<Long>> partitionLists = Lists.partition(boIdList, MAX_FETCH_BOID);
                for (List<Long> partitionList : partitionLists) {
                    // A true result skips the remaining partitions of this round and, through the
                    // while condition, ends the entity. For example, with partitions of 1000, 1000
                    // and 500, a failure on the second leaves only the first 1000 boIds in the
                    // result.
                    isBreak = processData(partitionList, serviceHelper, map);
                    if (isBreak) {
                        break;
                    }
                    // A partition's boIds are recorded as synced only after processData returns
                    // false.
                    hisSyncStatusEntityDataBo.getBoIds().addAll(partitionList);
                }
            } while (!isBreak);
            return hisSyncStatusEntityDataBo;
        } catch (Exception exception) {
            LOGGER.error("processData:entityNumber={}", entityNumber, exception);
        }
        return hisSyncStatusEntityDataBo;
    }

    /**
     * 查询单据数据处理
     *
     * @param entityNumber
     * @param map
     */
    private static HisSyncStatusEntityDataBo processData(String entityNumber, Map<String, DynamicObject[]> map) {
        // Overload with an empty exclusion list, used by the appIds path.
        return processData(entityNumber, Lists.newArrayList(), map);
    }

    /**
     * 批量数据处理
     *
     * @param metaHelper
     * @param appIds
     * @param parentFilter
     * @param map
     */
    private static List<HisSyncStatusEntityDataBo> batchProcessData(HRBaseServiceHelper metaHelper, List<String> appIds, QFilter parentFilter,
                                                                    Map<String, DynamicObject[]> map) {
        // Dependent entities are matched against the metadata id of each row, not its number. The
        // dependent set is reloaded on each call, so it is loaded once per template filter.
        DynamicObject[] dynResults = HisSyncDataStatusRepository.getInstance().getEntityMata(metaHelper, appIds, parentFilter);
        List<HisSyncStatusEntityDataBo> boList = Lists.newArrayListWithExpectedSize(dynResults.length);
        // 获取被引用的单据过滤掉不处理
        Set<String> excludeEntities = getExcludeEntitiesByDependent();
        for (DynamicObject dyn : dynResults) {
            if (!excludeEntities.contains(dyn.getString("id"))) {
                HisSyncStatusEntityDataBo bo = processData(dyn.getString("number"), map);
                boList.add(bo);
            }
        }
        return boList;
    }

    /**
     * 批量数据处理
     *
     * @param metaHelper
     * @param hisSyncStatusParamBo
     * @param parentFilter
     */
    private static List<HisSyncStatusEntityDataBo> batchProcessData(HRBaseServiceHelper metaHelper, HisSyncStatusParamBo hisSyncStatusParamBo,
                                                                    QFilter parentFilter) {
        List<String> appIds = hisSyncStatusParamBo.getAppIds();
        // The ignore list is copied into a new ArrayList before task-config exclusions are
        // appended, so the parameter's own ignore list is not extended.
        List<String> ignoreEntities = new ArrayList<>(hisSyncStatusParamBo.getIgnoreEntities());
        Map<String, List<Long>> excludeBoIdMap = hisSyncStatusParamBo.getExcludeBoIdMap();
        // 过滤掉忽略的实体及任务配置中排除的实体
        DynamicObject[] entities = HisSyncDataStatusRepository.getInstance().getEntityMata(metaHelper, appIds, parentFilter);
        DynamicObjectCollection filteredDynCol = new DynamicObjectCollection();
        // Task configs for the apps are loaded once and feed both the excluded-entity set and the
        // validation service map.
        DynamicObject[] taskConfigs = getTaskConfigs(appIds);
        Set<String> excludeEntities = getExcludeEntities(taskConfigs);
        ignoreEntities.addAll(excludeEntities);
        for (DynamicObject entity : entities) {
            String entityNumber = entity.getString("number");
            // Ignore entries and the excludeentity.id values from task configs are compared with
            // the entity number.
            if (!ignoreEntities.contains(entityNumber)) {
                filteredDynCol.add(entity);
            }
        }
        List<HisSyncStatusEntityDataBo> boList = Lists.newArrayListWithExpectedSize(filteredDynCol.size());
        // 获取单据配置的版本状态校验的服务
        Map<String, List<DynamicObject>> serviceMap = getServiceMap(taskConfigs);
        Map<String, HisEntitySyncStatusValidateResultBo> validateResultBoMap = Maps.newHashMapWithExpectedSize(filteredDynCol.size());

        for (DynamicObject dyn : filteredDynCol) {
            String entityNum = dyn.getString("number");
            // 业务校验
            HisEntitySyncStatusValidateResultBo validateResultBo = validateBusiness(entityNum, serviceMap);
            // When the parameter holds no boIds for this entity, a fresh list is used. Otherwise
            // the list stored in excludeBoIdMap is used as is, and boIds reported by validation
            // are appended to it.
            List<Long> excludeBoIdList = excludeBoIdMap.get(entityNum) == null ? Lists.newArrayListWithExpectedSize(10) : excludeBoIdMap.get(entityNum);
            if (validateResultBo != null) {
                validateResultBoMap.put(entityNum, validateResultBo);
                List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList = validateResultBo.getHisEntityValidateErrorMsgBoList();
                for (HisEntityValidateErrorMsgBo hisEntityValidateErrorMsgBo : hisEntityValidateErrorMsgBoList) {
                    excludeBoIdList.add(hisEntityValidateErrorMsgBo.getBoId());
                }
            }
            // No map is passed, so the saved current rows are not collected on this path.
            HisSyncStatusEntityDataBo bo = processData(dyn.getString("number"), excludeBoIdList, null);
            boList.add(bo);
        }
        // 异常日志记录
        writeErrorLog(validateResultBoMap);
        return boList;
    }

    /**
     * 业务数据校验
     *
     * @param entityNum
     * @param serviceMap
     * @return
     */
    private static HisEntitySyncStatusValidateResultBo validateBusiness(String entityNum, Map<String, List<DynamicObject>> serviceMap) {
        // Each task config listing this entity yields one service call per entryentity row that
        // names the entity. Cloud and app come from the config's bizapp, and the method defaults
        // to "validate". Only the first validate result of each response is used: the first call's
        // result is returned, and later calls' error messages are appended to its list. Returns
        // null when no config names the entity.
        List<DynamicObject> serviceList = serviceMap.get(entityNum);
        HisEntitySyncStatusValidateResultBo bo = null;
        if (!CollectionUtils.isEmpty(serviceList)) {
            for (DynamicObject dynamicObject : serviceList) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject service : dynamicObjectCollection) {
                    if (HRStringUtils.equals(entityNum, service.getString("entity.id"))) {
                        String cloud = dynamicObject.getString("bizapp.bizcloud.number");
                        String app = dynamicObject.getString("bizapp.number");
                        String serviceName = service.getString("entityservice");
                        String method = service.getString("entitymethod");
                        if (HRStringUtils.isEmpty(method)) {
                            method = "validate";
                        }
                        HisEntitySyncStatusParamBo hisEntitySyncStatusParamBo = new HisEntitySyncStatusParamBo();
                        hisEntitySyncStatusParamBo.setEntityNumberList(Lists.newArrayList(entityNum));
                        // The cloud number is lowercased before the call, and the parameter
                        // carries only this entity's number.
                        HrApiResponse<HisEntitySyncStatusResultBo> response = (HrApiResponse<HisEntitySyncStatusResultBo>) HRMServiceHelper.invokeBizService(cloud.toLowerCase(),
                                app, serviceName, method, hisEntitySyncStatusParamBo);
                        HisEntitySyncStatusResultBo data = response.getData();
                        List<HisEntitySyncStatusValidateResultBo> hisEntitySyncStatusValidateResultBoList = data.getHisEntitySyncStatusValidateResultBoList();
                        HisEntitySyncStatusValidateResultBo hisEntitySyncStatusValidateResultBo = hisEntitySyncStatusValidateResultBoList.get(0);
                        if (bo == null) {
                            bo = hisEntitySyncStatusValidateResultBo;
                        } else {
                            List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList = bo.getHisEntityValidateErrorMsgBoList();
                            hisEntityValidateErrorMsgBoList.addAll(hisEntitySyncStatusValidateResultBo.getHisEntityValidateErrorMsgBoList());
                        }
                    }
                }
            }
        }
        return bo;
    }

    /**
     * 异常日志记录
     *
     * @param validateResultBoMap
     */
    public static void writeErrorLog(Map<String, HisEntitySyncStatusValidateResultBo> validateResultBoMap) {
        // Reconciles stored error rows with the latest validation results for each entity. Rows
        // for boIds still failing get the new message, rows for boIds no longer failing are
        // deleted, and failing boIds without a row are inserted. Example: current errors for boIds
        // 1 and 2 and stored rows for 2 and 3 give an update of row 2, a deletion of row 3 and an
        // insert for 1.
        DynamicObjectCollection updateCol = new DynamicObjectCollection();
        DynamicObjectCollection insertCol = new DynamicObjectCollection();
        List<Long> deleteIdList = Lists.newArrayListWithExpectedSize(validateResultBoMap.size());
        Map<String, Set<Long>> entityBOMap = Maps.newHashMapWithExpectedSize(validateResultBoMap.size());
        // entityBOMap collects, per entity, the boIds named in the current results; the deletion
        // check below uses it.
        for (Map.Entry<String, HisEntitySyncStatusValidateResultBo> entry : validateResultBoMap.entrySet()) {
            for (HisEntityValidateErrorMsgBo bo : entry.getValue().getHisEntityValidateErrorMsgBoList()) {
                String entityNumber = entry.getKey();
                Set<Long> boIdSet = entityBOMap.getOrDefault(entityNumber, Sets.newHashSetWithExpectedSize(validateResultBoMap.size()));
                boIdSet.add(bo.getBoId());
                entityBOMap.put(entityNumber, boIdSet);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_hissyncerror");
        // Only stored rows whose entitynumber is among the validated entities are loaded.
        DynamicObject[] errorResults = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("entitynumber", "in", validateResultBoMap.keySet())});
        Map<String, Set<Long>> entityBODBMap = Maps.newHashMapWithExpectedSize(errorResults.length);
        for (DynamicObject errorResult : errorResults) {
            String entityNumber = errorResult.getString("entitynumber");
            long boId = errorResult.getLong("boid");
            Set<Long> boIdSet = entityBODBMap.getOrDefault(entityNumber, Sets.newHashSetWithExpectedSize(errorResults.length));
            boIdSet.add(boId);
            entityBODBMap.put(entityNumber, boIdSet);
            HisEntitySyncStatusValidateResultBo hisEntitySyncStatusValidateResultBo = validateResultBoMap.get(entityNumber);
            // An entity whose result has no messages has all of its stored rows deleted.
            if (hisEntitySyncStatusValidateResultBo == null || hisEntitySyncStatusValidateResultBo.getHisEntityValidateErrorMsgBoList().isEmpty()) {
                deleteIdList.add(errorResult.getLong("id"));
            } else {
                Set<Long> nowBoIdSet = entityBOMap.get(entityNumber);
                for (HisEntityValidateErrorMsgBo hisEntityValidateErrorMsgBo : hisEntitySyncStatusValidateResultBo.getHisEntityValidateErrorMsgBoList()) {
                    // Each stored row is compared with every current message. A matching boId
                    // overwrites errormsg, and a row whose boId appears in no current message is
                    // queued for deletion.
                    if (boId == hisEntityValidateErrorMsgBo.getBoId()) {
                        errorResult.set("errormsg", hisEntityValidateErrorMsgBo.getErrorMsg());
                        updateCol.add(errorResult);
                    } else {
                        if (!nowBoIdSet.contains(boId)) {
                            deleteIdList.add(errorResult.getLong("id"));
                        }
                    }
                }
            }
        }
        // Inserts are checked against entityBODBMap, the boIds already stored per entity, so boIds
        // that already have a row are updated above instead of inserted again.
        for (Map.Entry<String, HisEntitySyncStatusValidateResultBo> entry : validateResultBoMap.entrySet()) {
            if (!entityBODBMap.containsKey(entry.getKey())) {
                for (HisEntityValidateErrorMsgBo bo : entry.getValue().getHisEntityValidateErrorMsgBoList()) {
                    DynamicObject error = buildErrorDyn(serviceHelper, entry.getKey(), bo.getBoId(), bo.getErrorMsg());
                    insertCol.add(error);
                }
            } else {
                Set<Long> dbBoIdSet = entityBODBMap.get(entry.getKey());
                for (HisEntityValidateErrorMsgBo bo : entry.getValue().getHisEntityValidateErrorMsgBoList()) {
                    Long boId = bo.getBoId();
                    if (!dbBoIdSet.contains(boId)) {
                        DynamicObject error = buildErrorDyn(serviceHelper, entry.getKey(), bo.getBoId(), bo.getErrorMsg());
                        insertCol.add(error);
                    }
                }
            }
        }
        // Deletes run first, then updates, then inserts, each as a separate call; no transaction
        // is opened here.
        serviceHelper.delete(deleteIdList.toArray());
        serviceHelper.save(updateCol);
        serviceHelper.save(insertCol);
    }

    /**
     * Builds an unsaved hrcs_hissyncerror row for one boId and its message; writeErrorLog saves
     * these rows in bulk.
     */
    private static DynamicObject buildErrorDyn(HRBaseServiceHelper serviceHelper, String entityNumber, Long boId, String errorMsg) {
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("entitynumber", entityNumber);
        dynamicObject.set("boid", boId);
        dynamicObject.set("errormsg", errorMsg);
        // New error rows start with processstatus "1".
        dynamicObject.set("processstatus", "1");
        return dynamicObject;
    }

    /**
     * 处理数据
     *
     * @param partitionList
     * @param serviceHelper
     * @param map
     * @return boolean 是否需要退出数据处理
     */
    private static boolean processData(List<Long> partitionList, HRBaseServiceHelper serviceHelper,
                                       final Map<String, DynamicObject[]> map) {
        // Returns true to stop the entity's loop in three cases: nothing loads for the boIds, the
        // loaded rows lack either current or non-current versions, or the transactional block
        // throws. Returns false once that block completes.
        String entityNumber = serviceHelper.getEntityName();
        final DynamicObject[] dyCurrentAndVersions = HisCommonEntityRepository.loadOldEffDataByBoIds(serviceHelper,
                new HashSet<>(partitionList));
        if (dyCurrentAndVersions == null || dyCurrentAndVersions.length == 0) {// 无效数据实体,跳出该实体的数据修复
            return true;
        }
        List<DynamicObject> dyVersionList = new ArrayList<>(partitionList.size());
        List<DynamicObject> dyCurrentList = new ArrayList<>(partitionList.size());
        // Rows are split on iscurrentversion; only the non-current rows have their datastatus
        // recalculated.
        for (DynamicObject dynamicObject : dyCurrentAndVersions) {
            boolean isCurrentVersion = dynamicObject.getBoolean(IS_CURRENT_VERSION);
            if (isCurrentVersion) {
                dyCurrentList.add(dynamicObject);
            } else {
                dyVersionList.add(dynamicObject);
            }
        }
        if (CollectionUtils.isEmpty(dyCurrentList) || CollectionUtils.isEmpty(dyVersionList)) {// 无有效历史数据或无当前版本数据,跳出该实体的数据修复
            return true;
        }
        final DynamicObject[] dyVersions = dyVersionList.toArray(new DynamicObject[dyVersionList.size()]);
        final DynamicObject[] dyCurrents = dyCurrentList.toArray(new DynamicObject[dyCurrentList.size()]);
        List<DynamicObject> needUpdateVersionList = Lists.newArrayListWithCapacity(10);
        // Only versions whose recomputed datastatus differs from the stored value are queued for
        // saving; the rest stay as loaded.
        for (DynamicObject dynamicObject : dyVersions) {
            String dataStatus = dynamicObject.getString("datastatus");
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            // 重新计算数据状态
            String newDataStatus = HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate);
            if (!StringUtils.equals(dataStatus, newDataStatus)) {
                dynamicObject.set("datastatus", newDataStatus);
                needUpdateVersionList.add(dynamicObject);
            }
        }
        // All versions, changed or not, are grouped by boid, so personal-data calculation and
        // write-back see each bo's full version set.
        Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion = Stream.of(dyVersions)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong(BOID)));

        LOGGER.info("queryDyns:mapBoIdGroupAllVersion.length：{}", mapBoIdGroupAllVersion.size());
        HisTransBo hisTransBo = new HisTransBo();
        HisCalcPersonalDataBo hisCalcPersonalDataBo = new HisCalcPersonalDataBo(serviceHelper, entityNumber,
                null, mapBoIdGroupAllVersion);
        hisCalcPersonalDataBo.setHisTransBo(hisTransBo);
        // Personal-data calculation and write-back run before the transaction opens. The current
        // rows given to write-back are the same objects saved below, so what it sets on them is
        // persisted by that save.
        HisPersonalDataService.getInstance().batchCalcPersonalData(hisCalcPersonalDataBo);

        List<DynamicObject> currentDynamicObjectList = Lists.newArrayListWithCapacity(dyCurrents.length);
        for (DynamicObject dyCurrent : dyCurrents) {
            currentDynamicObjectList.add(dyCurrent);
        }
        // 回写当前版本
        HisWriteBackCurrentBo hisWriteBackCurrentBo = new HisWriteBackCurrentBo(entityNumber, mapBoIdGroupAllVersion,
                currentDynamicObjectList, null);
        HisWriteBackCurrentService.getInstance().WriteBackCurrentVersion(hisWriteBackCurrentBo);
        try (final TXHandle txHandle = TX.required()) {
            try {
                serviceHelper.save(dyCurrents);
                // One timestamp is shared by every version changed in this partition.
                Date effDate = new Date();
                for (DynamicObject dynamicObject : needUpdateVersionList) {
                    String dataStatus = dynamicObject.getString("datastatus");
                    Date realEffEndDate = dynamicObject.getDate("brled");
                    // A changed version that became INVALIDED and has no brled gets the current
                    // time as brled. Versions whose status did not change are not touched.
                    if (EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus) && realEffEndDate == null) {
                        dynamicObject.set("brled", effDate);
                    }
                }
                serviceHelper.save(needUpdateVersionList.toArray(new DynamicObject[needUpdateVersionList.size()]));
                // 发布事件
                saveEvent(hisTransBo, entityNumber, dyCurrents);
                if (map != null) {
                    map.put(entityNumber, dyCurrents);
                }
            } catch (Exception ex) {
                // On failure the entity is removed even if an earlier partition had put it, so the
                // map holds no rows for an entity whose sync ended in an error.
                if (map != null) {
                    map.remove(entityNumber);
                }
                LOGGER.error("syn datastatus error,entity number:{}", entityNumber);
                LOGGER.error("syn datastatus error,message:{}", ex.toString());
                // markRollback undoes both saves. Only ex.toString() is logged, not the stack
                // trace.
                txHandle.markRollback();
                return true;
            }
        }
        return false;
    }

    /**
     * 发布事件
     *
     * @param hisTransBo
     * @param number
     * @param list
     */
    private static void saveEvent(HisTransBo hisTransBo, String number, DynamicObject[] list) {
        // Fills the HisTransBo that was also handed to the personal-data calculation. It sets
        // automatic execution and an atomic batch type, then adds one main-bo entry per saved
        // current row, looking up the app id from the entity number for each row.
        hisTransBo.setTransExecuteMode(EventOperateEnums.EVENT_EXECUTE_AUTO.getValue());
        hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        List<HisTransBusinessBo> ListHisTransBusinessBo = Lists.newArrayListWithCapacity(list.length);
        for (DynamicObject dynamicObject : list) {
            HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
            hisTransBusinessBo.setBoId(dynamicObject.getLong("boid"));
            hisTransBusinessBo.setEntityNumber(number);
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(number);
            hisTransBusinessBo.setAppId(appIdByFormNum);
            hisTransBusinessBo.setMainBo(true);
            ListHisTransBusinessBo.add(hisTransBusinessBo);
        }
        hisTransBo.setListHisTransBusinessBo(ListHisTransBusinessBo);
        HisModelEventService.getInstance().saveEvent(hisTransBo);
    }

    /**
     * 获取被引用的单据
     *
     * @return java.util.Set<java.lang.String>
     */
    private static Set<String> getExcludeEntitiesByDependent() {
        // Queries every hrcs_edentity row, since the filter array is empty, and collects the
        // referenced entity ids.
        HRBaseServiceHelper edEntityHelper = new HRBaseServiceHelper("hrcs_edentity");
        DynamicObject[] results = edEntityHelper.query("entity.dentityid", new QFilter[0]);
        Set<String> excludeEntities = Sets.newHashSetWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            excludeEntities.add(result.getString("entity.dentityid"));
        }
        return excludeEntities;
    }

    /**
     * 获取排除实体
     *
     * @return java.util.Set<java.lang.String>
     */
    private static Set<String> getExcludeEntities(DynamicObject[] taskConfigs) {
        // Gathers excludeentity.id from the excludeentryentity rows of all given task configs;
        // duplicates across configs collapse in the set.
        Set<String> excludeEntities = Sets.newHashSetWithExpectedSize(taskConfigs.length);
        for (DynamicObject taskConfig : taskConfigs) {
            DynamicObjectCollection entry = taskConfig.getDynamicObjectCollection("excludeentryentity");
            for (DynamicObject row : entry) {
                String entityNum = row.getString("excludeentity.id");
                excludeEntities.add(entityNum);
            }
        }
        return excludeEntities;
    }

    /**
     * 获取单据->校验服务
     *
     * @param taskConfigs
     * @return java.util.Map<java.lang.String,java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    private static Map<String, List<DynamicObject>> getServiceMap(DynamicObject[] taskConfigs) {
        // Maps each entity named in a config's entryentity to the configs that name it. A config
        // naming the same entity in two rows is added twice, and validateBusiness then scans it
        // twice.
        Map<String, List<DynamicObject>> serviceMap = Maps.newHashMapWithExpectedSize(taskConfigs.length);
        for (DynamicObject taskConfig : taskConfigs) {
            DynamicObjectCollection services = taskConfig.getDynamicObjectCollection("entryentity");
            for (DynamicObject service : services) {
                String entityNum = service.getString("entity.id");
                List<DynamicObject> taskConfigList = serviceMap.getOrDefault(entityNum,
                        Lists.newArrayListWithExpectedSize(taskConfigs.length));
                taskConfigList.add(taskConfig);
                serviceMap.put(entityNum, taskConfigList);
            }
        }
        return serviceMap;
    }

    /**
     * 查询应用下的任务配置
     *
     * @param appIds
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] getTaskConfigs(List<String> appIds) {
        // Loads the task configs whose taskbizapp.fbasedataid.id is among the given app ids.
        HRBaseServiceHelper taskConfigServiceHelper = new HRBaseServiceHelper("hrcs_taskconfig");
        return taskConfigServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("taskbizapp.fbasedataid.id", "in", appIds)});
    }

}
