/*
 * Derives and saves personal-data history versions from original (origin) base-data history
 * versions under a base-data control strategy. batchCalcPersonalData is the entry point: it sorts
 * incoming bo ids into origin ids and personal ids. On a first save it seeds sink versions;
 * otherwise it compares personal version ranges against merged origin ranges and splits, copies
 * and re-dates personal versions through mergeVersion and its four date-case helpers. New versions
 * go to newEventForSync and versions with an existing id go to reviseForSync, both saving through
 * the HRBaseServiceHelper passed in. Many helpers change the lists, maps and DynamicObjects they
 * receive, so call order matters: sinking runs before merging, and bit-index fields are copied
 * after all results are built.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.personal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.plugin.util.BdCtrlStrtgyUtils;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisPersonalVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisPersonalDataRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.SortingDynamicObjectEffDateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.SortingHisPersonalVersionBoService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.business.domain.service.newhismodel.HisModelServiceFactory;
import kd.hr.hbp.business.domain.service.newhismodel.IHisSaveVersion;
import kd.hr.hbp.business.domain.service.newhismodel.personal.IHisPersonalDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * @Description 个人信息同步服务
 */
public class HisPersonalDataService implements IHisPersonalDataService {

    /**
     * Lazily created single instance; volatile so that the double-checked locking in getInstance
     * publishes a fully constructed object to other threads.
     */
    private volatile static HisPersonalDataService hisPersonalDataService = null;

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
     * second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static HisPersonalDataService getInstance() {
        if (hisPersonalDataService == null) {
            synchronized (HisPersonalDataService.class) {
                if (hisPersonalDataService == null) {
                    hisPersonalDataService = new HisPersonalDataService();
                }
            }
        }
        return hisPersonalDataService;
    }

    /**
     * Entry point. The map is keyed by bo id and holds the versions for that id; for personal ids
     * the list may be replaced in place with recalculated versions, so callers see that result
     * through the same map. It returns early, saving nothing, for the no-process type, an empty
     * map, or an entity without base-data control. Only PERSONAL_DATA_SAVE, UNKNOWN_DATA and
     * ALL_ORIGIN_DATA go further; any other type returns before any version is computed.
     */
    @Override
    public void batchCalcPersonalData(HisCalcPersonalDataBo hisCalcPersonalDataBo) {
        Map<Long, List<DynamicObject>> mapBoIdGroupData = hisCalcPersonalDataBo.getMapBoIdGroupData();
        String entityNumber = hisCalcPersonalDataBo.getEntityNumber();
        HRBaseServiceHelper serviceHelper = hisCalcPersonalDataBo.getServiceHelper();
        Integer personalDataType;
        if (hisCalcPersonalDataBo.getPersonalDataType() != null) {
            personalDataType = hisCalcPersonalDataBo.getPersonalDataType();
        } else {
            // 未知数据
            personalDataType = EnumHisPersonalDataType.UNKNOWN_DATA.getType();
        }

        if (personalDataType.intValue() == EnumHisPersonalDataType.NO_PROCESS_DATA.getType().intValue()) {
            // 不需要处理的数据，直接返回
            return;
        }

        if (CollectionUtils.isEmpty(mapBoIdGroupData)) {
            return;
        }

        // The control-strategy check comes before the first-save branch, so entities without a
        // strategy get no sink versions either.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if (!isBaseDataCtrl) {
            //没有控制策略的不处理
            return;
        }

        // firstSavePersonalData appends sink versions to the personal lists inside
        // mapBoIdGroupData; nothing is saved on this path.
        if (personalDataType.intValue() == EnumHisPersonalDataType.PERSONAL_DATA_SAVE.getType().intValue()) {
            // 首次保存个人信息，不用进行个人信息同步，直接从原始信息同步沉睡数据
            firstSavePersonalData(mapBoIdGroupData, serviceHelper);
            return;
        }

        // needSyncData decides whether personal ids get a personal-to-personal recalculation and
        // is passed to the repository when stored personal versions are loaded. When it is false
        // and no stored versions load, only sink versions are added.
        boolean needSyncData = BaseDataCommonService.isSyncData(entityNumber);

        // 是否原始信息修订触发
        Boolean isOriginRevise = hisCalcPersonalDataBo.getOriginRevise();
        Set<Long> boIdSet = mapBoIdGroupData.keySet();
        Set<Long> originBoIdSet = new HashSet<>(16);

        HisTransBo hisTransBo = hisCalcPersonalDataBo.getHisTransBo();

        Map<Long, Long> mapPersonalBoIdAndMasterId = new HashMap<>(16);

        // Unknown input is split by looking up each id's master: an id equal to its master is
        // origin data, and any other id is personal data tied to that master. Null or zero ids on
        // either side are dropped. Example: {5→5, 8→5} gives originBoIdSet {5} and personal map
        // {8→5}.
        if (personalDataType.intValue() == EnumHisPersonalDataType.UNKNOWN_DATA.getType().intValue()) { // 未知数据
            Map<Long, Long> mapBoIdAndMasterId = getMasterIdBoIds(serviceHelper, boIdSet, personalDataType);
            if (CollectionUtils.isEmpty(mapBoIdAndMasterId)) {
                return;
            }

            for (Map.Entry<Long, Long> entry : mapBoIdAndMasterId.entrySet()) {
                Long boId = entry.getKey();
                Long masterId = entry.getValue();
                if (boId == null || masterId == null || boId.longValue() == 0 || masterId.longValue() == 0) {
                    continue;
                }
                if (boId.longValue() == masterId.longValue()) {
                    originBoIdSet.add(boId);
                } else {
                    mapPersonalBoIdAndMasterId.put(boId, masterId);
                }
            }
        } else if (personalDataType.intValue() == EnumHisPersonalDataType.ALL_ORIGIN_DATA.getType().intValue()) { // 原始数据
            // Here the origin set is the input map's live key view itself, not a copy.
            originBoIdSet = boIdSet;
        } else {
            return;
        }


        // Personal ids are recalculated first, against their own stored versions, and their lists
        // in mapBoIdGroupData are overwritten. This step is skipped entirely when the entity does
        // not sync.
        if (!CollectionUtils.isEmpty(mapPersonalBoIdAndMasterId) && needSyncData) {
            batchCalcPToPData(serviceHelper, mapPersonalBoIdAndMasterId, entityNumber, mapBoIdGroupData);
        }

        if (!CollectionUtils.isEmpty(originBoIdSet)) {
            // A null result means no stored personal versions were found. An empty list means
            // versions were found but nothing changed.
            List<DynamicObject> dyPersonalNewVersionList = batchOtoPData(serviceHelper, originBoIdSet, entityNumber,
                    mapBoIdGroupData, isOriginRevise, needSyncData);

            // This fallback applies only to the non-sync case with no stored personal versions.
            // With sync on, a null result ends at the emptiness check below.
            if (!needSyncData && dyPersonalNewVersionList == null) {
                dyPersonalNewVersionList = new ArrayList<>(16);
                // 不同步时补充沉睡版本
                additionSinkVersionForNoSync(serviceHelper, originBoIdSet, mapBoIdGroupData, dyPersonalNewVersionList);
            }


            if (CollectionUtils.isEmpty(dyPersonalNewVersionList)) {
                return;
            }

            // Revision splits the results by id. Versions built fresh (id null or 0) go through
            // the new-version event, and versions carrying an id go through revision. Example:
            // results with ids 0, 0 and 77 yield two new versions and one revised version.
            if (isOriginRevise) { //原始信息修订触发的处理
                List<DynamicObject> oldDy = new ArrayList<>(dyPersonalNewVersionList.size());
                List<DynamicObject> newDy = new ArrayList<>(dyPersonalNewVersionList.size());
                for (DynamicObject dynamicObject : dyPersonalNewVersionList) {
                    Long id = dynamicObject.getLong("id");
                    if (id == null || id.longValue() == 0) {
                        newDy.add(dynamicObject);
                    } else {
                        oldDy.add(dynamicObject);
                    }
                }

                if (!CollectionUtils.isEmpty(newDy)) {
                    newEventForSync(newDy, serviceHelper, entityNumber, isOriginRevise, hisTransBo);
                }

                if (!CollectionUtils.isEmpty(oldDy) && isOriginRevise) {
                    reviseForSync(oldDy, serviceHelper, entityNumber);
                }
            } else { //原始信息新增、变更触发
                // Outside revision, every result goes through newEventForSync whatever its id.
                newEventForSync(dyPersonalNewVersionList, serviceHelper, entityNumber, isOriginRevise, hisTransBo);
            }

        }
    }

    /**
     * 个人信息对比原始信息进行同步
     */
    private List<DynamicObject> batchOtoPData(HRBaseServiceHelper serviceHelper, Set<Long> originBoIdSet,
                                                         String entityNumber, Map<Long, List<DynamicObject>> mapBoIdGroupData,
                                                         Boolean isOriginRevise, boolean needSyncData) {
        // Maps each current personal bo id (key) to the origin master id (value) it was derived
        // from, for the origin ids being processed. The stored personal versions of those personal
        // ids are then loaded, with needSyncData passed on to the repository.
        Map<Long, Long> mapBoIdAndMasterId = HisPersonalDataRepository.getCurrentBoIdsByMasterId(serviceHelper, originBoIdSet);
        DynamicObject[] dynamicObjectPersonals = HisPersonalDataRepository.loadSinkPersonalEffVersionByBoIds(serviceHelper, mapBoIdAndMasterId.keySet(), needSyncData);
        // When nothing is stored for any personal id, this returns null rather than an empty list;
        // the caller treats null as the trigger for additionSinkVersionForNoSync.
        if(dynamicObjectPersonals == null || dynamicObjectPersonals.length==0){
            return null;
        }

        // 个人信息生效版本Map分组
        Map<Long, List<DynamicObject>> mapPersonalDyListGroup = HisCommonService.getInstance().groupByBoIdDyMap(dynamicObjectPersonals);

        // Inverts the map to master id → personal bo ids, because one origin record can feed
        // several personal records. Example: {21→5, 22→5} becomes {5→[21, 22]}.
        Map<Long, List<Long>> mapPersonalMasterBoId = new HashMap<>(16);
        Set<Long> allBoIds = new HashSet<>(16);
        for (Map.Entry<Long, Long> masterIdEntry : mapBoIdAndMasterId.entrySet()) {
            Long boId = masterIdEntry.getKey();
            Long masterId = masterIdEntry.getValue();
            List<Long> listBoId = mapPersonalMasterBoId.get(masterId);
            if (listBoId == null) {
                listBoId = new ArrayList<>(mapBoIdAndMasterId.size());
                mapPersonalMasterBoId.put(masterId, listBoId);
            }
            listBoId.add(boId);
            allBoIds.add(boId);
        }
        List<DynamicObject> dyPersonalNewVersionList = new ArrayList<>(16);
        // First effective date per personal bo id. A missing entry reaches calcPersonalData as
        // null, which turns off sinking for that id.
        Map<Long, Date> allFirstEffDateMap = HisCommonService.getInstance().getFirstEffDateMap(entityNumber, allBoIds);
        // 遍历原始信息进行同步
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            Long masterId = entry.getKey();
            List<Long> boIdList = mapPersonalMasterBoId.get(masterId);
            if (boIdList == null || boIdList.size() == 0) {
                continue;
            }
            List<DynamicObject> originDyList = entry.getValue();
            // An origin group holding no EFFECTING or INVALIDED version is not synced at all.
            if (isOnlyToBeEffectVersion(originDyList)) {
                continue;
            }
            // Each personal record under the same master is compared separately against the same
            // origin list.
            for (Long boId : boIdList) {
                List<DynamicObject> personalVersionDyList = mapPersonalDyListGroup.getOrDefault(boId,
                        Lists.newArrayListWithCapacity(10));
                if (CollectionUtils.isEmpty(personalVersionDyList)) {
                    continue;
                }
                Date firstEffDate = allFirstEffDateMap.get(boId);
                List<DynamicObject> calcResultDy = calcPersonalData(serviceHelper, entityNumber,
                        masterId, originDyList, personalVersionDyList, true, isOriginRevise, firstEffDate);
                if (CollectionUtils.isEmpty(calcResultDy)) {
                    continue;
                }

                dyPersonalNewVersionList.addAll(calcResultDy);
            }
        }

        // Bit-index fields of every result are taken from the first stored version of its bo id,
        // once all results exist.
        setBatchBitIndex(dyPersonalNewVersionList, mapPersonalDyListGroup);

        return dyPersonalNewVersionList;
    }

    /**
     * Personal-to-personal recalculation. For each personal id, the incoming versions in
     * mapBoIdGroupData are cut against that id's stored non-sink versions, which act as the
     * compare side in calcPersonalData with origin sync and revision off and no first date. A
     * non-empty result replaces the map entry; an empty result leaves the incoming list as it was.
     */
    private void batchCalcPToPData(HRBaseServiceHelper serviceHelper, Map<Long, Long> mapPersonalBoIdAndMasterId,
                                   String entityNumber, Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        DynamicObject[] personalVersionDys = HisPersonalDataRepository.loadNoSinkPersonalEffVersionByBoIds(serviceHelper,
                mapPersonalBoIdAndMasterId.keySet());
        // With no stored versions there is no recalculation, and the incoming lists pass through
        // unchanged.
        if(personalVersionDys == null || personalVersionDys.length==0){
            return;
        }
        // 个人信息生效版本Map分组
        Map<Long, List<DynamicObject>> mapDyListGroup = HisCommonService.getInstance().groupByBoIdDyMap(personalVersionDys);
        for (Map.Entry<Long, Long> entry : mapPersonalBoIdAndMasterId.entrySet()) {
            Long boId = entry.getKey();
            Long masterId = mapPersonalBoIdAndMasterId.get(boId);
            List<DynamicObject> dynamicObjectList = mapBoIdGroupData.get(boId);

            List<DynamicObject> dynamicObjectOriginList = mapDyListGroup.get(boId);
            List<DynamicObject> calcResultDy = calcPersonalData(serviceHelper, entityNumber,
                    masterId, dynamicObjectOriginList, dynamicObjectList, false, false, null);
            if (!CollectionUtils.isEmpty(calcResultDy)) {
                mapBoIdGroupData.put(boId, calcResultDy);
            }
        }
    }

    /**
     * Compares one personal record's versions with a list of compare versions (origin versions, or
     * stored personal versions on the personal-to-personal path) and returns new or changed
     * personal versions. The share and update maps come from the control strategy of the master's
     * current org; mapUpdate holds the fields whose differences count. Compare versions are sorted
     * by date, optionally sunk, and merged into contiguous ranges. Each personal version is then
     * cut against the ranges that overlap it.
     */
    private List<DynamicObject> calcPersonalData(HRBaseServiceHelper serviceHelper, String entityNumber, Long masterId,
                                                 List<DynamicObject> dynamicObjectOriginList,
                                                 List<DynamicObject> personalVersionDyList,
                                                 boolean isOriginSync, Boolean isOriginRevise, Date firstEffDate) {
        Map<String, Boolean> mapShare = new HashMap<>(16);
        Map<String, Boolean> mapUpdate = new HashMap<>(16);
        Long createOrgId = HisPersonalCommonService.getInstance().getMasterCurrentDyOrgId(entityNumber, masterId);
        BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityNumber, createOrgId, mapShare, mapUpdate);

        // Sorting works on a copy array, so the input list keeps its order; its first element
        // later supplies the property set for validField.
        DynamicObject[] dynamicObjectOrigins = dynamicObjectOriginList.toArray(new DynamicObject[dynamicObjectOriginList
                .size()]);
        SortingDynamicObjectEffDateService.getInstance().quickSort(dynamicObjectOrigins);
        List<DynamicObject> calcResultDy = new ArrayList<>(16);
        // Sinking happens only during origin sync and only when the personal record has a first
        // effective date. Sink versions go straight into calcResultDy. If every origin version
        // ended before that date, only the sink versions are returned.
        if (isOriginSync && firstEffDate!=null) { //进行原始信息同步 且 个人信息有生效版本
            //沉睡
            List<DynamicObject> dyOriginalNewList = sinkBeforeVersion(serviceHelper,
                    dynamicObjectOrigins, firstEffDate, personalVersionDyList.get(0), calcResultDy);

            if (CollectionUtils.isEmpty(dyOriginalNewList)) {
                return calcResultDy;
            } else {
                dynamicObjectOrigins = dyOriginalNewList.toArray(new DynamicObject[dyOriginalNewList.size()]);
            }
        }

        // Merging runs on the versions sinkBeforeVersion kept. These still include any origin
        // version that straddles the first date, with its original start.
        List<HisPersonalVersionBo> hisPersonalVersionBoList = handleMergeOriginVersions(dynamicObjectOrigins,
                mapUpdate, isOriginSync);
        // validField is built from the first element of the untrimmed input list together with
        // both strategy maps. An empty set means no field may be synced, so only the sink versions
        // are returned.
        Set<String> validField = HisPersonalCommonService.getInstance().getValidFieldSetNew(
                dynamicObjectOriginList.get(0).getDataEntityType().getProperties(), mapUpdate,
                mapShare);
        if (CollectionUtils.isEmpty(validField)) {
            return calcResultDy;
        }
        for (DynamicObject personalVersionDy : personalVersionDyList) {
            Date personalStartDate = personalVersionDy.getDate("bsed");
            Date personalEndDate = personalVersionDy.getDate("bsled");

            // Only merged ranges overlapping this personal version take part; getInterSectList
            // applies the overlap rule.
            List<HisPersonalVersionBo> hisPersonalVersionBoListNew = getInterSectList(personalStartDate,
                    personalEndDate, hisPersonalVersionBoList);

            //根据日期对原始信息进行升序排序
            HisPersonalVersionBo[] hisPersonalVersionBos = hisPersonalVersionBoListNew.toArray(new HisPersonalVersionBo[hisPersonalVersionBoListNew.size()]);

            SortingHisPersonalVersionBoService.getInstance().quickSort(hisPersonalVersionBos);
            List<DynamicObject> dynamicObjectListResult = new ArrayList<>(16);
            // With nothing overlapping, or no update-controlled field, this personal version
            // produces no output and is left untouched.
            if (hisPersonalVersionBos == null || hisPersonalVersionBos.length == 0 || CollectionUtils.isEmpty(mapUpdate)) {
                continue;
            }

            // A fresh result list is used per personal version. mergeVersion may also move this
            // version's start date forward as it consumes earlier ranges.
            List<DynamicObject> mergedDyOriginList = mergeVersion(serviceHelper, hisPersonalVersionBos, personalVersionDy,
                    mapUpdate, dynamicObjectListResult, validField, isOriginSync, isOriginRevise);
            // Version status is recalculated for this personal version's slice before the slice
            // joins the combined result.
            HisCommonService.getInstance().calcVersionStatus(mergedDyOriginList);
            calcResultDy.addAll(mergedDyOriginList);
        }
        return calcResultDy;
    }

    /**
     * 获取个人信息生效日期
     */
    private Date getPersonalFirstBsed(String entityNumber,List<DynamicObject> personalVersionDyList,boolean needSyncData) {
        // Empty input falls back to the entity's current masked date. With sync on, the list is
        // sorted by effective date and the earliest version not created by sinking gives the date;
        // if every version is a sink version, the masked date is used. With sync off, the date is
        // queried for the bo id of the first list element.
        if (CollectionUtils.isEmpty(personalVersionDyList)) {
            return HisEffDateCommonService.getInstance().getNowMaskDate(entityNumber);
        }
        if (needSyncData) {
            DynamicObject[] dynamicObjects = personalVersionDyList
                    .toArray(new DynamicObject[personalVersionDyList.size()]);
            SortingDynamicObjectEffDateService.getInstance().quickSort(dynamicObjects);

            for (DynamicObject dynamicObject : dynamicObjects) {
                if (!EnumHisVersionSource.ORIGIN_DATA_SINK.getType().equals(dynamicObject.get("versionsource"))) {
                    return dynamicObject.getDate("bsed");
                }
            }
            return HisEffDateCommonService.getInstance().getNowMaskDate(entityNumber);

        } else {
            Long boId = personalVersionDyList.get(0).getLong("boid");
            return HisPersonalCommonService.getInstance().queryPersonalDate(entityNumber, boId);
        }
    }

    /**
     * Splits origin versions around the personal record's first effective date. Each origin
     * version starting earlier becomes a sink personal version: built from personalCopy overlaid
     * with the origin's values, marked non-current, starting on the origin's start, and appended
     * to calcResultDy. The returned list holds the origin versions still to be compared: those
     * starting on or after the date, plus any earlier one that runs past it.
     */
    private List<DynamicObject> sinkBeforeVersion(HRBaseServiceHelper serviceHelper,
                                                  DynamicObject[] dynamicObjectOrigins, Date personalFirstBsed,
                                                  DynamicObject personalCopy, List<DynamicObject> calcResultDy) {
        // A null date returns null, not an empty list. calcPersonalData never calls with a null
        // date, and additionSinkVersionForNoSync ignores the return value.
        if(personalFirstBsed==null){
            return null;
        }
        List<DynamicObject> dyOriginalNewList = new ArrayList<>(dynamicObjectOrigins.length);
        for(DynamicObject dyOriginal:dynamicObjectOrigins){
            Date effStartDate = dyOriginal.getDate("bsed");
            Date effEndDate = dyOriginal.getDate("bsled");
            // Versions without a start date are skipped: they are neither sunk nor kept.
            if (effStartDate == null) {
                continue;
            }
            // An open end is filled with the far end date from getDate2999 and written back into
            // the origin object, so later merging and overlap tests have an end date to compare.
            if (effEndDate == null) {
                effEndDate = HisEffDateCommonService.getInstance().getDate2999(null);
                dyOriginal.set("bsled", effEndDate);
            }
            //沉睡个人信息
            if (effStartDate.getTime() < personalFirstBsed.getTime()) {
                DynamicObject personalDyNew = serviceHelper.generateEmptyDynamicObject();
                // Order matters here. Personal values are copied first and origin values over
                // them, so origin fields win except those in the sink ignore keys.
                HRDynamicObjectUtils.copy(personalCopy, personalDyNew,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                HRDynamicObjectUtils.copy(dyOriginal, personalDyNew,
                        HisPersonalCommonService.getInstance().getSinkBaseIgnoreKeys(), true);
                personalDyNew.set("iscurrentversion", Character.valueOf('0'));
                personalDyNew.set("bsed", effStartDate);
                if (personalDyNew.getDynamicObjectType().getProperties().containsKey("versionsource")) {
                    personalDyNew.set("versionsource",
                            EnumHisVersionSource.ORIGIN_DATA_SINK.getType());
                }
                calcResultDy.add(personalDyNew);

                // 原始版本跨过个人信息首个生效日期时，沉睡版本截止到该日期前一天，原始版本继续参与同步
                if (effEndDate.getTime() >= personalFirstBsed.getTime()) {
                    // Example with first personal date day 10: origin days 1–5 sinks as 1–5 and is
                    // dropped; origin days 6–20 sinks as 6–9 and is kept whole for comparison; an
                    // origin version starting on day 12 is kept without sinking.
                    effEndDate = HisCommonService.getInstance().getCalcDay(personalFirstBsed, -1);
                    dyOriginalNewList.add(dyOriginal);
                }
                // This is set after the straddle check, so the sink version gets either the
                // origin's own end or the day before the first date.
                personalDyNew.set("bsled", effEndDate);
            } else {
                dyOriginalNewList.add(dyOriginal);
            }

        }
        return dyOriginalNewList;
    }

    /**
     * 合并原始信息生效版本
     */
    private List<HisPersonalVersionBo> handleMergeOriginVersions(DynamicObject[] dynamicObjectOrigins,
                                                                 Map<String, Boolean> mapUpdate, boolean isOriginSync) {
        // Expects versions sorted by start date. Two consecutive versions are joined into one
        // range when the second starts exactly one day after the first ends and no
        // update-controlled field differs; the joined range carries the later version's data.
        // validField only acts as a gate here: when it is empty, an empty list is returned.
        Set<String> validField = HisPersonalCommonService.getInstance().getValidFieldSet(
                dynamicObjectOrigins[0].getDynamicObjectType().getProperties(), mapUpdate);
        if (CollectionUtils.isEmpty(validField)) {
            return Collections.emptyList();
        }
        // During origin sync, ranges starting after the current moment are left out. Because the
        // input is sorted, the first future start ends the scan, and a future first version yields
        // an empty list.
        Date now = new Date();
        List<HisPersonalVersionBo> hisPersonalVersionBoList = Lists
                .newArrayListWithExpectedSize(dynamicObjectOrigins.length);
        DynamicObject preDy = dynamicObjectOrigins[0];
        Date preStartDate = preDy.getDate("bsed");
        if (isOriginSync && preStartDate.getTime() > now.getTime()) {
            return Collections.emptyList();
        }
        Date preEndDate = preDy.getDate("bsled");
        HisPersonalVersionBo hisPersonalVersionBo = new HisPersonalVersionBo(preStartDate, preEndDate,
                preDy);
        hisPersonalVersionBoList.add(hisPersonalVersionBo);
        if (dynamicObjectOrigins.length == 1) {
            return hisPersonalVersionBoList;
        }
        for (int i = 1; i < dynamicObjectOrigins.length; i++) {
            Date startDate = dynamicObjectOrigins[i].getDate("bsed");
            if (isOriginSync && startDate.getTime() > now.getTime()) {
                break;
            }
            Date endDate = dynamicObjectOrigins[i].getDate("bsled");

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.DATE, -1);

            // Contiguity is tested by exact millisecond equality between start-minus-one-day and
            // the previous end. Example: A on days 1–5 and A' on days 6–10 with equal controlled
            // fields, then B on days 12–20. A and A' become one range 1–10 carrying A', and the
            // gap at day 11 starts a new range for B.
            if (calendar.getTime().getTime() == preEndDate.getTime()) {
                if (!HisPersonalCommonService.getInstance().isDiff(preDy, dynamicObjectOrigins[i], mapUpdate)) {
                    hisPersonalVersionBo.setData(dynamicObjectOrigins[i]);
                    hisPersonalVersionBo.setEffEndDate(endDate);
                } else {
                    hisPersonalVersionBo = new HisPersonalVersionBo(startDate, endDate, dynamicObjectOrigins[i]);
                    hisPersonalVersionBoList.add(hisPersonalVersionBo);
                }
            } else {
                hisPersonalVersionBo = new HisPersonalVersionBo(startDate, endDate, dynamicObjectOrigins[i]);
                hisPersonalVersionBoList.add(hisPersonalVersionBo);
            }

            // The next comparison is against this raw version even after a merge, so a long run of
            // identical contiguous versions keeps extending the same range.
            preDy = dynamicObjectOrigins[i];
            preEndDate = endDate;
        }
        return hisPersonalVersionBoList;
    }

    /**
     * 按对比版本合并个人信息版本
     *
     * @param isOriginSync 是否原始信息触发
     * @param isOriginRevise 是否对个人信息进行修订
     */
    private List<DynamicObject> mergeVersion(HRBaseServiceHelper serviceHelper,
                                             HisPersonalVersionBo[] hisPersonalVersionBos, DynamicObject dyPersonal,
                                             Map<String, Boolean> mapUpdate, List<DynamicObject> dynamicObjectListResult, Set<String> validField,
                                             boolean isOriginSync, Boolean isOriginRevise) {
        // Walks the sorted compare ranges over one personal version. The personal dates are
        // re-read on each pass because the helpers may move dyPersonal's start past a range they
        // have consumed. A personal start before the range start goes to a Before helper,
        // otherwise to an EqualAndAfter helper; isOriginSync picks the origin or
        // personal-to-personal variant. Every helper appends to dynamicObjectListResult, which is
        // returned.
        for (int i = 0; i < hisPersonalVersionBos.length; ++i) {
            HisPersonalVersionBo hisPersonalVersionBo = hisPersonalVersionBos[i];
            Date compareEffStartDate = hisPersonalVersionBo.getEffStartDate();
            Date dyPersonalEffStartDate = dyPersonal.getDate("bsed");
            Date dyPersonalEffEndDate = dyPersonal.getDate("bsled");
            if (dyPersonalEffStartDate.before(compareEffStartDate)) {
                if (isOriginSync) {
                    oToPBeforeDate(serviceHelper, i, hisPersonalVersionBos, dyPersonalEffEndDate, dyPersonal,
                            mapUpdate, dynamicObjectListResult, validField);
                } else {
                    pToPBeforeDate(serviceHelper, i, hisPersonalVersionBos, dyPersonalEffEndDate, dyPersonal,
                            mapUpdate, dynamicObjectListResult, validField);
                }
            } else {
                if (isOriginSync) {
                    oToPEqualAndAfterDate(serviceHelper, i, hisPersonalVersionBos, dyPersonalEffStartDate,
                            dyPersonalEffEndDate, dyPersonal, mapUpdate, dynamicObjectListResult, validField,
                            isOriginRevise);
                } else {
                    pToPEqualAndAfterDate(serviceHelper, i, hisPersonalVersionBos, dyPersonalEffStartDate,
                            dyPersonalEffEndDate, dyPersonal, mapUpdate, dynamicObjectListResult, validField);
                }
            }
        }
        return dynamicObjectListResult;
    }

    /**
     * Origin sync where the personal version starts before the range. A personal version ending
     * before the range is ignored. Otherwise a new version starting on the range start receives
     * the origin's values; the part of the personal version before the range start is not emitted
     * here. If the personal version outlasts the range, the new version ends with the range and
     * dyPersonal moves to start the day after, unless this is the last range.
     */
    private void oToPBeforeDate(HRBaseServiceHelper serviceHelper, int i,
                                HisPersonalVersionBo[] hisPersonalVersionBos, Date dyPersonalEffEndDate, DynamicObject dyPersonal,
                                Map<String, Boolean> mapUpdate, List<DynamicObject> dynamicObjectListResult, Set<String> validField) {
        HisPersonalVersionBo hisPersonalVersionBo = hisPersonalVersionBos[i];
        Date compareEffStartDate = hisPersonalVersionBo.getEffStartDate();
        Date compareEffEndDate = hisPersonalVersionBo.getEffEndDate();
        DynamicObject dyCompare = hisPersonalVersionBo.getData();
        if (dyPersonalEffEndDate.before(compareEffStartDate)) {
            return;
        } else {
            // 是否沉睡数据
            boolean isSink = EnumHisVersionSource.ORIGIN_DATA_SINK.getType()
                    .equals(dyPersonal.getString("versionsource"));
            // A null ignore set means the two versions do not differ in the fields that count, so
            // nothing is emitted for this range.
            Set<String> ignoreKeys = getIgnoreKeys(isSink, dyPersonal, dyCompare, validField, mapUpdate);
            if (ignoreKeys == null) {
                return;
            }
            // The personal version ends inside the range, so the copy keeps the personal end date
            // and spans from the range start to the personal end.
            if (dyPersonalEffEndDate.getTime() <= compareEffEndDate.getTime()) {
                DynamicObject personalDyNew = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dyPersonal, personalDyNew,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                personalDyNew.set("bsed", compareEffStartDate);
                HRDynamicObjectUtils.copy(dyCompare, personalDyNew, ignoreKeys, true);
                // Sink versions keep their sink source. Only non-sink results are marked as
                // origin-synced, and only when the entity has that field.
                if (!isSink && personalDyNew.getDynamicObjectType().getProperties().containsKey("versionsource")) {
                    personalDyNew.set("versionsource", EnumHisVersionSource.ORIGIN_DATA_SYNC.getType());
                }
                dynamicObjectListResult.add(personalDyNew);
            } else {
                DynamicObject personalDyNew = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dyPersonal, personalDyNew,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                personalDyNew.set("bsed", compareEffStartDate);
                personalDyNew.set("bsled", compareEffEndDate);
                dynamicObjectListResult.add(personalDyNew);
                HRDynamicObjectUtils.copy(dyCompare, personalDyNew, ignoreKeys, true);

                if (!isSink && personalDyNew.getDynamicObjectType().getProperties().containsKey("versionsource")) {
                    personalDyNew.set("versionsource", EnumHisVersionSource.ORIGIN_DATA_SYNC.getType());
                }

                // Example: personal days 1–30 against range 10–20. A copy for 10–20 with origin
                // values is emitted and, if more ranges follow, dyPersonal now starts on day 21
                // for the next pass.
                Date newEndDate = HisCommonService.getInstance().getCalcDay(compareEffEndDate, 1);

                if (i != hisPersonalVersionBos.length - 1) {
                    dyPersonal.set("bsed", newEndDate);
                }

            }
        }
    }

    /**
     * Origin sync where the personal version starts on or after the range start. A range that
     * ended before the personal start is skipped. If the personal version ends inside the range,
     * it takes the origin's values whole. Otherwise a copy cut at the range end takes them, and
     * dyPersonal moves to the day after, unless this is the last range.
     */
    private void oToPEqualAndAfterDate(HRBaseServiceHelper serviceHelper, int i,
                                       HisPersonalVersionBo[] hisPersonalVersionBos, Date dyPersonalEffStartDate,
                                       Date dyPersonalEffEndDate, DynamicObject dyPersonal, Map<String, Boolean> mapUpdate,
                                       List<DynamicObject> dynamicObjectListResult, Set<String> validField, Boolean isOriginRevise) {
        HisPersonalVersionBo hisPersonalVersionBo = hisPersonalVersionBos[i];
        Date compareEffEndDate = hisPersonalVersionBo.getEffEndDate();
        DynamicObject dyCompare = hisPersonalVersionBo.getData();
        if (compareEffEndDate.before(dyPersonalEffStartDate)) {
            return;
        } else {
            // 是否沉睡数据
            boolean isSink = EnumHisVersionSource.ORIGIN_DATA_SINK.getType()
                    .equals(dyPersonal.getString("versionsource"));
            Set<String> ignoreKeys = getIgnoreKeys(isSink, dyPersonal, dyCompare, validField, mapUpdate);
            if (ignoreKeys == null) {
                return;
            }
            if (dyPersonalEffEndDate.getTime() <= compareEffEndDate.getTime()) {
                // In revision, the personal object itself receives the origin values and is
                // returned. batchCalcPersonalData later sends results with a non-zero id to
                // reviseForSync and the rest to newEventForSync.
                if (isOriginRevise) {
                    HRDynamicObjectUtils.copy(dyCompare, dyPersonal, ignoreKeys, true);
                    dynamicObjectListResult.add(dyPersonal);
                } else {
                    DynamicObject personalDyNew = serviceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(dyPersonal, personalDyNew,
                            HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                    HRDynamicObjectUtils.copy(dyCompare, personalDyNew, ignoreKeys, true);
                    if (!isSink && personalDyNew.getDynamicObjectType().getProperties().containsKey("versionsource")) {
                        personalDyNew.set("versionsource", EnumHisVersionSource.ORIGIN_DATA_SYNC.getType());
                    }
                    dynamicObjectListResult.add(personalDyNew);
                }
            } else {
                DynamicObject personalDyNew = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dyPersonal, personalDyNew,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                // The copy is cut at the range end; the rest of the personal version is left for
                // the next range.
                personalDyNew.set("bsled", compareEffEndDate);
                dynamicObjectListResult.add(personalDyNew);
                HRDynamicObjectUtils.copy(dyCompare, personalDyNew, ignoreKeys, true);
                if (!isSink && personalDyNew.getDynamicObjectType().getProperties().containsKey("versionsource")) {
                    personalDyNew.set("versionsource", EnumHisVersionSource.ORIGIN_DATA_SYNC.getType());
                }
                Date newEndDate = HisCommonService.getInstance().getCalcDay(compareEffEndDate, 1);

                if (i != hisPersonalVersionBos.length - 1) {
                    dyPersonal.set("bsed", newEndDate);
                }
            }
        }
    }

    /**
     * @param isSink             是否沉睡数据
     * @param dyPersonal         个人信息版本
     * @param dyCompare          原始信息版本
     * @param validField         有效字段
     * @param mapUpdate          原始信息版本控制策略
     * @return 需要忽略字段集合
     */
    private Set<String> getIgnoreKeys(boolean isSink, DynamicObject dyPersonal, DynamicObject dyCompare,
                                      Set<String> validField, Map<String, Boolean> mapUpdate) {
        Set<String> ignoreKeys;
        if (isSink) {
            ignoreKeys = HisPersonalCommonService.getInstance().getSinkBaseIgnoreKeys();
            Set<String> noIgnoreKeys = HisPersonalCommonService.getInstance().getDiffSet(dyPersonal, ignoreKeys);
            if (!HisPersonalCommonService.getInstance().isDiff(dyPersonal, dyCompare, noIgnoreKeys)) {
                return null;
            }
        } else {
            // 两个版本不存在差异字段则不进行处理
            if (!HisPersonalCommonService.getInstance().isDiff(dyPersonal, dyCompare, mapUpdate)) {
                return null;
            }
            ignoreKeys = HisPersonalCommonService.getInstance().getDiffSet(dyPersonal, validField);
        }
        return ignoreKeys;
    }

    /**
     * Personal-to-personal where the incoming version starts before the stored range. An incoming
     * version that ends before the range is emitted unchanged. If no controlled field differs,
     * nothing is emitted for this range. Otherwise the incoming version is cut at the day before
     * the range start, and the part inside the range takes the stored values.
     */
    private void pToPBeforeDate(HRBaseServiceHelper serviceHelper, int i,
                                HisPersonalVersionBo[] hisPersonalVersionBos, Date dyPersonalEffEndDate, DynamicObject dyPersonal,
                                Map<String, Boolean> mapUpdate, List<DynamicObject> dynamicObjectListResult, Set<String> validField) {
        HisPersonalVersionBo hisPersonalVersionBo = hisPersonalVersionBos[i];
        Date compareEffStartDate = hisPersonalVersionBo.getEffStartDate();
        Date compareEffEndDate = hisPersonalVersionBo.getEffEndDate();
        DynamicObject dyCompare = hisPersonalVersionBo.getData();
        if (dyPersonalEffEndDate.before(compareEffStartDate)) {
            dynamicObjectListResult.add(dyPersonal);
            return;
        } else {
            // 两个版本不存在差异字段则不进行处理
            if (!HisPersonalCommonService.getInstance().isDiff(dyPersonal, dyCompare, mapUpdate)) {
                return;
            }
            if (dyPersonalEffEndDate.getTime() <= compareEffEndDate.getTime()) {
                // The copy is taken before dyPersonal's end is shortened, so it keeps the incoming
                // end date. dyPersonal becomes the head, ending the day before the range start,
                // and the copy becomes the tail, starting on the range start.
                DynamicObject personalDyNew = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dyPersonal, personalDyNew,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                dyPersonal.set("bsled", HisCommonService.getInstance().getCalcDay(compareEffStartDate, -1));
                dynamicObjectListResult.add(dyPersonal);
                personalDyNew.set("bsed", compareEffStartDate);
                HRDynamicObjectUtils.copy(dyCompare, personalDyNew,
                        HisPersonalCommonService.getInstance().getDiffSet(dyPersonal, validField),
                        true);
                dynamicObjectListResult.add(personalDyNew);
            } else {
                // The incoming version outlasts the range and is split into three. Example:
                // incoming days 1–30 against range 10–20. A covers 1–9 with incoming values, B
                // covers 10–20 with stored values, and dyPersonal becomes 21–30, emitted here only
                // when this is the last range.
                DynamicObject personalDyNewA = serviceHelper.generateEmptyDynamicObject();
                DynamicObject personalDyNewB = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dyPersonal, personalDyNewA,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                HRDynamicObjectUtils.copy(dyPersonal, personalDyNewB,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                personalDyNewA.set("bsled", HisCommonService.getInstance().getCalcDay(compareEffStartDate, -1));
                dynamicObjectListResult.add(personalDyNewA);
                personalDyNewB.set("bsed", compareEffStartDate);
                personalDyNewB.set("bsled", compareEffEndDate);
                dynamicObjectListResult.add(personalDyNewB);
                HRDynamicObjectUtils.copy(dyCompare, personalDyNewB,
                        HisPersonalCommonService.getInstance().getDiffSet(dyPersonal, validField),
                        true);
                Date newEndDate = HisCommonService.getInstance().getCalcDay(compareEffEndDate, 1);
                dyPersonal.set("bsed", newEndDate);
                if (i == hisPersonalVersionBos.length - 1) {
                    dynamicObjectListResult.add(dyPersonal);
                }
            }
        }
    }

    /**
     * Personal-to-personal where the incoming version starts on or after the stored range start.
     * It is skipped if the range ended earlier or no controlled field differs. An incoming version
     * ending inside the range takes the stored values itself. A longer one is cut into a copy
     * ending at the range end, with dyPersonal moved to the day after and emitted only after the
     * last range.
     */
    private void pToPEqualAndAfterDate(HRBaseServiceHelper serviceHelper, int i,
                                       HisPersonalVersionBo[] hisPersonalVersionBos, Date dyPersonalEffStartDate,
                                       Date dyPersonalEffEndDate, DynamicObject dyPersonal, Map<String, Boolean> mapUpdate,
                                       List<DynamicObject> dynamicObjectListResult, Set<String> validField) {
        HisPersonalVersionBo hisPersonalVersionBo = hisPersonalVersionBos[i];
        Date compareEffEndDate = hisPersonalVersionBo.getEffEndDate();
        DynamicObject dyCompare = hisPersonalVersionBo.getData();
        if (compareEffEndDate.before(dyPersonalEffStartDate)) {
            return;
        } else {
            // 两个版本不存在差异字段则不进行处理
            if (!HisPersonalCommonService.getInstance().isDiff(dyPersonal, dyCompare, mapUpdate)) {
                return;
            }
            if (dyPersonalEffEndDate.getTime() <= compareEffEndDate.getTime()) {
                HRDynamicObjectUtils.copy(dyCompare, dyPersonal,
                        HisPersonalCommonService.getInstance().getDiffSet(dyPersonal, validField),
                        true);
                dynamicObjectListResult.add(dyPersonal);
            } else {
                DynamicObject personalDyNew1 = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dyPersonal, personalDyNew1,
                        HisPersonalCommonService.getInstance().getBaseIgnoreKeys(), true);
                personalDyNew1.set("bsled", compareEffEndDate);
                dynamicObjectListResult.add(personalDyNew1);
                HRDynamicObjectUtils.copy(dyCompare, personalDyNew1,
                        HisPersonalCommonService.getInstance().getDiffSet(dyPersonal, validField),
                        true);
                Date newEndDate = HisCommonService.getInstance().getCalcDay(compareEffEndDate, 1);
                dyPersonal.set("bsed", newEndDate);
                if (i == hisPersonalVersionBos.length - 1) {
                    dynamicObjectListResult.add(dyPersonal);
                }
            }
        }
    }

    /**
     * Keeps the ranges that overlap [startDate, endDate], inclusive at both ends, in input order.
     * Example for personal days 10–20: ranges 1–9 and 21–25 are dropped, while 5–12, 10–10 and
     * 15–30 are kept.
     */
    private List<HisPersonalVersionBo> getInterSectList(Date startDate, Date endDate,
                                                        Collection<HisPersonalVersionBo> hisPersonalVersionBos) {
        List<HisPersonalVersionBo> hisPersonalVersionBoList = new ArrayList<>(hisPersonalVersionBos.size());
        for (HisPersonalVersionBo bo : hisPersonalVersionBos) {
            Date originStartDate = bo.getEffStartDate();
            Date originEndDate = bo.getEffEndDate();
            if (originStartDate.getTime() < startDate.getTime()) {
                if (originEndDate.getTime() >= startDate.getTime()) {
                    hisPersonalVersionBoList.add(bo);
                }
            } else if (originStartDate.getTime() > startDate.getTime()) {
                if (originStartDate.getTime() <= endDate.getTime()) {
                    hisPersonalVersionBoList.add(bo);
                }
            } else {
                hisPersonalVersionBoList.add(bo);
            }
        }
        return hisPersonalVersionBoList;
    }


    /**
     * For type value 1, every id is its own master, so the caller treats all ids as origin ids.
     * Any other type asks the repository for each id's master id.
     */
    private Map<Long, Long> getMasterIdBoIds(HRBaseServiceHelper serviceHelper, Set<Long> boIdSet,
                                             int personalData) {
        if (personalData == 1) {
            Map<Long, Long> mapBoIdAndMasterId = new HashMap<>(boIdSet.size());
            boIdSet.forEach(boId -> {
                mapBoIdAndMasterId.put(boId, boId);
            });
            return mapBoIdAndMasterId;
        } else {
            return HisPersonalDataRepository.getMasterIdBoIds(serviceHelper, boIdSet);
        }
    }

    /**
     * Saves versions as a new-version event through the entity's IHisSaveVersion, with date
     * validation turned off. A supplied transaction object is reused, so its settings are
     * overwritten here. An all-sink batch is tagged as sink-only; any other batch is handled as an
     * origin change or, in revision, as an origin revise. Outside revision, recursion-no-save is
     * switched on in both cases.
     */
    private void newEventForSync(List<DynamicObject> dyPersonalNewVersionList, HRBaseServiceHelper serviceHelper, String entityNumber, Boolean isOriginRevise, HisTransBo hisTransBo) {
        if (dyPersonalNewVersionList == null || dyPersonalNewVersionList.size() == 0) {
            return;
        }
        IHisSaveVersion hisSaveVersion = HisModelServiceFactory.getHisSaveVersionInstance(entityNumber);
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setHisDyns(
                dyPersonalNewVersionList.toArray(new DynamicObject[dyPersonalNewVersionList.size()]));
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setNeedValidateDate(false);
        hisVersionParamBo.setPersonalDataType(4);

        if (hisTransBo == null) {
            hisTransBo = new HisTransBo();
        }
        // 是否只包含沉睡版本
        boolean onlySinkVersion = true;
        for (DynamicObject dynamicObject : dyPersonalNewVersionList) {
            String versionSource = dynamicObject.getString("versionsource");
            if (!EnumHisVersionSource.ORIGIN_DATA_SINK.getType().equals(versionSource)) {
                onlySinkVersion = false;
                break;
            }
        }

        if (onlySinkVersion) {
            hisTransBo.setTransType(EventOperateEnums.EVENT_TYPE_ORIGIN_ONLY_SINK.getValue());
            if (!isOriginRevise) {
                hisTransBo.setRecursionNoSave(true);
            }
        } else {
            hisTransBo.setTransExecuteMode(EventOperateEnums.EVENT_EXECUTE_HANDLE.getValue());
            if (isOriginRevise) {
                hisTransBo.setTransType(EventOperateEnums.EVENT_TYPE_ORIGIN_REVISE.getValue());
            } else {
                hisTransBo.setTransType(EventOperateEnums.EVENT_TYPE_ORIGIN_CHANGE.getValue());
                hisTransBo.setRecursionNoSave(true);
            }
        }
        hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());

        // saveEffVersion returns the versions to persist. Their version numbers are calculated
        // before the single save call, and nothing is saved for a null or empty return.
        DynamicObject[] dynamicObjects = hisSaveVersion.saveEffVersion(hisVersionParamBo, hisTransBo, serviceHelper, false);

        HisVersionNumberService.getInstance().calcVersionNumber(entityNumber, dynamicObjects);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            serviceHelper.save(dynamicObjects);
        }
    }

    /**
     * Revises versions that already exist, with personal-data sync switched off. The revised
     * versions and whatever the revision returns are then saved together in one call.
     */
    private void reviseForSync(List<DynamicObject> oldDy, HRBaseServiceHelper serviceHelper, String entityNumber) {
        HisVersionReviseParamBo bo = new HisVersionReviseParamBo();
        DynamicObject[] dynamicObjects = oldDy.toArray(new DynamicObject[oldDy.size()]);
        bo.setReviseDys(dynamicObjects);
        bo.setEntityNumber(entityNumber);
        //不进行同步个人信息
        bo.setPersonalDataSyn(false);
        HisVersionReviseReturnDataBo hisVersionReviseReturnDataBo = HisVersionReviseService.getInstance().reviseVersion(bo);
        // 修订版本与修订返回的版本一并保存
        DynamicObject[] dyAll = ArrayUtils.addAll(dynamicObjects, hisVersionReviseReturnDataBo.getReturnData());
        serviceHelper.save(dyAll);
    }

    /**
     * First save: for each personal record, origin versions starting before the first personal
     * version's start become sink personal versions appended to that record's list in
     * mapBoIdGroupData. The lookup map is keyed by origin id, with the personal bo id as value.
     * Outside the new model, reBuildParentBoIds may first rekey it to the parent org's data.
     * Nothing is saved here.
     */
    private void firstSavePersonalData(Map<Long, List<DynamicObject>> mapBoIdGroupData,
                                       HRBaseServiceHelper serviceHelper) {
        Set<Long> boIdSet = mapBoIdGroupData.keySet();
        Map<Long, Long> mapBoIdAndMasterId = HisPersonalDataRepository.getCurrentMasterIdsByBoIds(serviceHelper, boIdSet);
        boolean isNewModel = BaseDataCommonService.isNewModel(serviceHelper.getEntityName());
        if (!isNewModel) {
            reBuildParentBoIds(serviceHelper, mapBoIdGroupData, mapBoIdAndMasterId);
        }
        DynamicObject[] dynamicObjects = HisCommonEntityRepository.loadOldEffVersionByBoIdsWithoutNoInit(serviceHelper,
                mapBoIdAndMasterId.keySet());

        // Null means there are no origin versions to sink, and the personal lists stay as passed.
        if (dynamicObjects == null) {
            return;
        } else {
            Map<Long, List<DynamicObject>> mapBoIdGroupOriginVersion = Stream.of(dynamicObjects)
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("boid")));
            for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupOriginVersion.entrySet()) {
                Long originBoId = entry.getKey();
                List<DynamicObject> dynamicObjectList = entry.getValue();
                if (CollectionUtils.isEmpty(dynamicObjectList)) {
                    continue;
                }
                Long personalBoId = mapBoIdAndMasterId.get(originBoId);

                List<DynamicObject> dyListPersonal = mapBoIdGroupData.get(personalBoId);
                if (CollectionUtils.isEmpty(dyListPersonal)) {
                    continue;
                }
                // The first list element is taken as the first personal version; its start date is
                // the cut-off for sinking.
                DynamicObject firstPersonalVersion = dyListPersonal.get(0);
                Date maskToday = firstPersonalVersion.getDate("bsed");
                DynamicObject[] dynamicObjectArray = dynamicObjectList.toArray(new DynamicObject[] {});
                SortingDynamicObjectEffDateService.getInstance().quickSort(dynamicObjectArray);
                for (DynamicObject dynamicObject : dynamicObjectArray) {
                    Date effStartDate = dynamicObject.getDate("bsed");
                    Date effEndDate = dynamicObject.getDate("bsled");
                    // Origin versions starting on or after the cut-off are ignored. Earlier ones
                    // are sunk, ending the day before the cut-off if they run past it, else at
                    // their own end. Example with cut-off day 10: origin 1–5 sinks as 1–5, origin
                    // 6–20 sinks as 6–9, and origin 12–30 is ignored.
                    if (effStartDate.getTime() < maskToday.getTime()) {
                        if (effEndDate.getTime() >= maskToday.getTime()) {
                            addPersonalVersion(dyListPersonal, serviceHelper, dynamicObject, firstPersonalVersion,
                                    personalBoId, maskToday, true);
                        } else {
                            addPersonalVersion(dyListPersonal, serviceHelper, dynamicObject, firstPersonalVersion,
                                    personalBoId, maskToday, false);
                        }
                    }
                }
                // Bit-index fields are copied from the first personal version to every version in
                // the list, the first included, before statuses are recalculated once more.
                setBitIndex(dyListPersonal, firstPersonalVersion);
                HisCommonService.getInstance().calcVersionStatus(dyListPersonal);
            }
        }

    }

    /**
     * 控制策略为"1"时，改用上级组织的使用数据作为原始数据
     */
    private void reBuildParentBoIds(HRBaseServiceHelper serviceHelper, Map<Long, List<DynamicObject>> mapBoIdGroupData,
                                    Map<Long, Long> mapBoIdAndMasterId) {
        // Only the last entry the map iterates over supplies masterId and personalId. For each
        // personal list whose first version has strategy "1", the parent org under the entity's
        // control view is looked up. When the parent has use data for that master, the map entry
        // is rekeyed from masterId to that use-data id, so those versions are loaded instead.
        // Strategy "2" passes the filter but changes nothing.
        Long masterId = null;
        Long personalId = null;
        for (Map.Entry<Long, Long> entry : mapBoIdAndMasterId.entrySet()) {
            masterId = entry.getKey();
            personalId = entry.getValue();
        }
        if (masterId == null || personalId == null) {
            return;
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (dynamicObjectList == null || dynamicObjectList.size() == 0) {
                continue;
            }
            DynamicObject dynamicObject = dynamicObjectList.get(0);
            String ctrlstrategy = dynamicObject.getString("ctrlstrategy");
            boolean notAssignStrategy = !"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy);
            if (notAssignStrategy) {
                continue;
            }
            if ("1".equals(ctrlstrategy)) {
                DynamicObject dyOrg = (DynamicObject) dynamicObject.get("org");
                long orgId = dyOrg.getLong("id");
                Long ctrlview_id = HisPersonalDataRepository.getView(serviceHelper.getEntityName());

                if (ctrlview_id == null || ctrlview_id.longValue() == 0) {
                    continue;
                }
                Long parentOrgId = HisPersonalDataRepository.getOrgParentId(orgId, String.valueOf(ctrlview_id));
                if (parentOrgId == null) {
                    continue;
                }
                Long useDataId = HisPersonalDataRepository.getParentUseDataId(serviceHelper.getEntityName(),
                        parentOrgId, masterId);
                // A null id, or a zero id while masterId is non-zero, leaves the map unchanged.
                if (useDataId == null || (useDataId.longValue() == 0 && masterId
                        .longValue() != useDataId.longValue())) {
                    continue;
                } else {
                    mapBoIdAndMasterId.remove(masterId);
                    mapBoIdAndMasterId.put(useDataId, personalId);
                }
            }

        }
        return;
    }
    /**
     * Runs the same parent lookup as reBuildParentBoIds for a single object. It takes the object's
     * entity name, org and masterid, finds the parent org under the entity's control view, and
     * returns the parent's use-data id for that master. It returns null as soon as the object,
     * entity name, masterid, control view or parent org is missing; a zero control view id counts
     * as missing.
     */
    public Long getParentUseDataId(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        String entityName = dynamicObject.getDataEntityType().getName();
        if (entityName == null) {
            return null;
        }
        DynamicObject dyOrg = (DynamicObject) dynamicObject.get("org");
        long orgId = dyOrg.getLong("id");
        Long masterId = dynamicObject.getLong("masterid");
        if (masterId == null) {
            return null;
        }
        Long ctrlview_id = HisPersonalDataRepository.getView(entityName);
        if (ctrlview_id == null || ctrlview_id.longValue() == 0) {
            return null;
        }
        Long parentOrgId = HisPersonalDataRepository.getOrgParentId(orgId, String.valueOf(ctrlview_id));
        if (parentOrgId == null) {
            return null;
        }
        return HisPersonalDataRepository.getParentUseDataId(entityName, parentOrgId, masterId);
    }

    /**
     * Builds one sink personal version from an origin version and appends it to dyListPersonal.
     * Origin values are copied without the base ignore keys and the four org and strategy fields.
     * Master id and modify info are then set, the end date is cut to the day before maskToday when
     * the origin runs past it, and the bo id becomes the personal record's. Last, values come from
     * the first personal version, with getDiffSet of the new object against the four fields as the
     * keys to skip. Status is recalculated for the whole list on each call.
     */
    private void addPersonalVersion(List<DynamicObject> dyListPersonal, HRBaseServiceHelper serviceHelper,
                                    DynamicObject originDy, DynamicObject firstPersonalVersion, Long personalBoId, Date maskToday,
                                    boolean existsIntersection) {
        DynamicObject newDy = serviceHelper.generateEmptyDynamicObject();
        Set<String> ignoreKeys = HisPersonalCommonService.getInstance().getBaseIgnoreKeys();
        Set<String> bdFields = Stream.of("createorg", "org", "useorg", "ctrlstrategy").collect(Collectors.toSet());
        ignoreKeys.addAll(bdFields);
        HRDynamicObjectUtils.copy(originDy, newDy, ignoreKeys);
        DynamicObjectCommonService.getInstance().setMastId(newDy);
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(newDy);

        if (existsIntersection) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(maskToday);
            calendar.add(Calendar.DATE, -1);
            newDy.set("bsled", calendar.getTime());
        } else {
            newDy.set("bsled", originDy.getDate("bsled"));
        }
        newDy.set("boid", personalBoId);
        newDy.set("versionsource", EnumHisVersionSource.ORIGIN_DATA_SINK.getType());
        HRDynamicObjectUtils.copy(firstPersonalVersion, newDy,
                HisPersonalCommonService.getInstance().getDiffSet(newDy, bdFields));
        dyListPersonal.add(newDy);
        HisCommonService.getInstance().calcVersionStatus(dyListPersonal);
    }

    /**
     * Non-sync fallback. For each personal record derived from the origin ids, sink versions are
     * built from the origin versions starting before that record's first date, using its current
     * version as template, and appended to dyPersonalNewVersionList. The origin versions kept by
     * sinkBeforeVersion are not used further. Bit-index fields then come from each record's
     * current version.
     */
    private void additionSinkVersionForNoSync(HRBaseServiceHelper serviceHelper, Set<Long> originBoIdSet,
                                              Map<Long, List<DynamicObject>> mapBoIdGroupData, List<DynamicObject> dyPersonalNewVersionList) {
        if (CollectionUtils.isEmpty(originBoIdSet) || CollectionUtils.isEmpty(mapBoIdGroupData)) {
            return;
        }
        // Origin ids double as master ids when finding the personal records derived from them.
        List<Long> masterIds = Lists.newArrayListWithCapacity(originBoIdSet.size());
        masterIds.addAll(originBoIdSet);
        List<Long> personalBoIdSet = HisPersonalDataRepository.getBoIdListByMasterId(serviceHelper, masterIds);
        if (CollectionUtils.isEmpty(personalBoIdSet)) {
            return;
        }
        DynamicObject[] personalCurrentVersions = serviceHelper
                .loadDynamicObjectArray(personalBoIdSet.toArray(new Long[personalBoIdSet.size()]));
        Map<Long, DynamicObject> personalCurrMap = HisCommonService.getInstance().groupByBoIdCurrentDyMap(personalCurrentVersions);

        Map<Long, Date> mapBoIdFirstDate = HisPersonalDataRepository.batchQueryPersonalDate(serviceHelper,
                personalBoIdSet);
        if (CollectionUtils.isEmpty(mapBoIdFirstDate)) {
            return;
        }
        // Only personal records that have a first date take part; a record without one gets no
        // sink versions.
        for (Map.Entry<Long, Date> entry : mapBoIdFirstDate.entrySet()) {
            Long boId = entry.getKey();
            Date personalDate = entry.getValue();
            DynamicObject personalCurrentVersion = personalCurrMap.get(boId);
            Long masterId = personalCurrentVersion.getLong("masterid");
            if (masterId == null || masterId.longValue() == 0) {
                continue;
            }
            List<DynamicObject> originalVersions = mapBoIdGroupData.get(masterId);
            if (CollectionUtils.isEmpty(originalVersions)) {
                continue;
            }

            // A group holding only to-be-effective versions is skipped, and the remaining bo ids
            // are still processed.
            if (isOnlyToBeEffectVersion(originalVersions)) {
                continue;
            }

            // sinkBeforeVersion may fill open origin end dates in place on these objects.
            sinkBeforeVersion(serviceHelper, originalVersions.toArray(new DynamicObject[originalVersions.size()]),
                    personalDate, personalCurrentVersion, dyPersonalNewVersionList);
        }

        setBatchBitIndex2(dyPersonalNewVersionList, personalCurrMap);
    }

    /**
     * Returns true unless some version is EFFECTING or INVALIDED, so an empty list also counts as
     * only to-be-effective. Example: a list holding one EFFECTING version among others gives
     * false.
     */
    private boolean isOnlyToBeEffectVersion(List<DynamicObject> originDyList) {
        for (DynamicObject dynamicObject : originDyList) {
            String dataStatus = dynamicObject.getString("datastatus");
            if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)
                    || EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies bit-index fields from each result's current personal version, looked up by bo id;
     * results without a bo id or a current version keep theirs. Skipped entirely unless the result
     * type has all three fields, judged from the first result.
     */
    private void setBatchBitIndex2(List<DynamicObject> dyListPersonal, Map<Long, DynamicObject> mapOldPersonalDy) {
        if (CollectionUtils.isEmpty(dyListPersonal) || CollectionUtils.isEmpty(mapOldPersonalDy)) {
            return;
        }
        DataEntityPropertyCollection dataEntityProperties = dyListPersonal.get(0).getDynamicObjectType().getProperties();
        boolean hasBitField = hasBitField(dataEntityProperties);
        if (!hasBitField) {
            return;
        }
        for (DynamicObject personData : dyListPersonal) {
            Long boId = personData.getLong("boid");
            if (boId == null) {
                continue;
            }
            DynamicObject oldDy = mapOldPersonalDy.get(boId);
            if (oldDy == null) {
                continue;
            }
            copyBitValue(oldDy, personData);
        }
    }

    /**
     * Same as setBatchBitIndex2, except the source is the first version in the bo id's stored
     * group as built by groupByBoIdDyMap.
     */
    private void setBatchBitIndex(List<DynamicObject> dyListPersonal,
                                  Map<Long, List<DynamicObject>> mapOldPersonalDyListGroup) {
        if (CollectionUtils.isEmpty(dyListPersonal) || CollectionUtils.isEmpty(mapOldPersonalDyListGroup)) {
            return;
        }
        DataEntityPropertyCollection dataEntityProperties = dyListPersonal.get(0).getDynamicObjectType().getProperties();
        boolean hasBitField = hasBitField(dataEntityProperties);
        if (!hasBitField) {
            return;
        }
        for (DynamicObject personData : dyListPersonal) {
            Long boId = personData.getLong("boid");
            if (boId == null) {
                continue;
            }
            List<DynamicObject> oldPersonDataList = mapOldPersonalDyListGroup.get(boId);
            if (CollectionUtils.isEmpty(oldPersonDataList)) {
                continue;
            }
            DynamicObject oldDy = oldPersonDataList.get(0);
            if (oldDy == null) {
                continue;
            }
            copyBitValue(oldDy, personData);
        }
    }

    /**
     * Copies from firstPersonalVersion to each list entry, itself included; the field check uses
     * firstPersonalVersion's type.
     */
    private void setBitIndex(List<DynamicObject> dyListPersonal, DynamicObject firstPersonalVersion) {
        DataEntityPropertyCollection dataEntityProperties = firstPersonalVersion.getDynamicObjectType().getProperties();
        boolean hasBitField = hasBitField(dataEntityProperties);
        if (!hasBitField) {
            return;
        }
        for (DynamicObject dynamicObject : dyListPersonal) {
            copyBitValue(firstPersonalVersion, dynamicObject);
        }
    }

    /**
     * All three of bitindex, srcindex and sourcedata must exist. copyBitValue sets all three, so a
     * type with only some of them is left alone.
     */
    private boolean hasBitField(DataEntityPropertyCollection dataEntityProperties) {
        boolean hasBitIndex = dataEntityProperties.containsKey("bitindex");
        boolean hasSourceBitIndex = dataEntityProperties.containsKey("srcindex");
        boolean hasSourceData = dataEntityProperties.containsKey("sourcedata");
        if (hasBitIndex && hasSourceBitIndex && hasSourceData) {
            return true;
        }
        return false;
    }

    /**
     * Values are set exactly as get returns them, with no conversion, and all three move together.
     */
    private void copyBitValue(DynamicObject dyFrom, DynamicObject dyTo) {
        dyTo.set("bitindex", dyFrom.get("bitindex"));
        dyTo.set("srcindex", dyFrom.get("srcindex"));
        dyTo.set("sourcedata", dyFrom.get("sourcedata"));
    }

}
