/*
 * Confirms initial history versions in one pass: it reruns validation, drops every business-object
 * group that holds a failing row, then numbers, records and saves the groups that remain.
 * initVersionConfirm drives the flow. rebuildDataAndErrorMsg filters the groups and writes
 * group-level messages into the validator's error map. saveData sorts each group by bsed and
 * numbers its versions after the stored maximum through setVersion. It then records a transaction
 * event with saveEvent, runs personal-data calculation, and only after that persists the
 * current-version objects together with their history rows.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.DefaultVersionNumberGenService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @desc: 历史版本数据初始化：确认场景
 */
public class HisInitVersionConfirmService {

    /**
     * Lazily created single instance; volatile lets the double-checked locking in getInstance
     * publish a fully built object.
     */
    private volatile static HisInitVersionConfirmService service = null;

    private HisInitVersionConfirmService() {
    }

    public static HisInitVersionConfirmService getInstance() {
        if (service == null) {
            synchronized (HisInitVersionConfirmService.class) {
                if (service == null) {
                    service = new HisInitVersionConfirmService();
                }
            }
        }
        return service;
    }


    /**
     * 方法一：校验数据为主
     * //1、调用校验接口。"确认接口"先调用"校验接口"
     * //2、数据不合规，追加错误信息
     * //3、去掉含有错误的整个业务对象
     */
    public HisInitVersionValidateDataAndError initVersionConfirm(HisInitVersionApiParam hisInitVersionApiParam) {
        //1.调用校验接口。“确认”接口会对数据先做“校验”再做“保存”
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = HisInitVersionValidateService.getInstance().initVersionValidate(hisInitVersionApiParam);
        // A null result or a base-level validation failure stops the flow before any data is
        // changed, and the caller reads the reason from the returned object.
        if (hisInitVersionValidateDataAndError == null || null != hisInitVersionValidateDataAndError.getBaseValidateResult()) {
            return hisInitVersionValidateDataAndError;

        }
        Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap = hisInitVersionValidateDataAndError.getData();
        //2.数据不合规，追加错误信息
        Map<Long, List<String>> errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();

        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = hisInitVersionValidateDataAndError.getMapCurrentVersion();

        DynamicObject[] dynamicObjects = mapCurrentVersion.values().toArray(new DynamicObject[]{});
        // With no current-version objects there is no entity type to read and no bo to number, so
        // nothing is saved.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return hisInitVersionValidateDataAndError;
        }

        // The first current-version object's entity type is used for the whole batch, so every
        // group is saved under that one entity number.
        IDataEntityType dataEntityTypes = dynamicObjects[0].getDataEntityType();
        String entityNumber = dataEntityTypes.getName();

        // Decides whether setVersion writes initstatus, so the value is only set on entities that
        // carry the field.
        boolean hasInitStatusFiled = HisCommonService.getInstance().hasInitStatusFiled(dataEntityTypes, entityNumber);
        //3.去掉含有错误的整个业务对象,若保留数据为空，则直接返回
        Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData = rebuildDataAndErrorMsg(errorMessageListMap, boInitGroupKeyListMap);
        if (MapUtils.isEmpty(correctBoGroupData)) {
            return hisInitVersionValidateDataAndError;
        }

        //4.保存数据
        saveData(correctBoGroupData, mapCurrentVersion, entityNumber, hasInitStatusFiled);
        //5.计处理成功数据
        hisInitVersionValidateDataAndError.setCorrectBoGroupData(correctBoGroupData);
        return hisInitVersionValidateDataAndError;
    }




    /**
     * Returns the groups in which every row has a non-zero id that is absent from the error map,
     * and marks the other rows of each rejected group with a group-level message. For example, in
     * a group with ids 11, 12 and 13 where only 12 failed, the group is dropped and 11 and 13 gain
     * the message.
     */
    public Map<BoInitGroupKey, List<DynamicObject>> rebuildDataAndErrorMsg(Map<Long, List<String>> errorMessageListMap, Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap) {
        // With no errors at all, the input map is returned as it is, including any rows whose id
        // is null or zero.
        if (MapUtils.isEmpty(errorMessageListMap) || MapUtils.isEmpty(boInitGroupKeyListMap)) {
            return boInitGroupKeyListMap;
        }
        // keySet is a live view, so ids added to the error map while earlier groups are rejected
        // also count as errors when later groups are checked.
        Set<Long> errorIdSet = errorMessageListMap.keySet();
        Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData = Maps.newLinkedHashMapWithExpectedSize(16);


        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : boInitGroupKeyListMap.entrySet()) {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            boolean boHasErrorRow = false;
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                // A null or zero id rejects the group, because such a row cannot be keyed in the
                // error map or the event.
                if (id == null || id.longValue() == 0 || errorIdSet.contains(id)) {
                    boHasErrorRow = true;
                    break;
                }
            }

            if (boHasErrorRow) {//如果单个业务对象有错误
                for (DynamicObject dynamicObject : dynamicObjectList) {
                    Long id = dynamicObject.getLong("id");
                    if (id == null || id.longValue() == 0) {
                        continue;
                    }
                    // Rows that already have their own messages keep them unchanged; only rows
                    // without any message get the group-level one.
                    List<String> errorMsgList = errorMessageListMap.get(id);
                    if (CollectionUtils.isEmpty(errorMsgList)) {
                        errorMsgList = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
                        errorMessageListMap.put(id, errorMsgList);
                        String errorMessage = String.format(ResManager.loadKDString("本分组内有其他版本数据错误，不允许保存。", "HisInitBoService_1", "hrmp-hbp-business", new Object[0]));
                        errorMsgList.add(errorMessage);
                    }

                }
            } else {
                // Groups with no error row are kept in input order, because the result is a
                // LinkedHashMap.
                realBoGroupData.put(entry.getKey(), dynamicObjectList);
            }
        }
        return realBoGroupData;

    }

    /**
     * Mutates every surviving row and its current-version object, then writes them. Groups removed
     * by the filter are absent from correctBoGroupData, so their current-version objects are
     * skipped and not saved.
     */
    private void saveData(Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData, Map<BoInitGroupKey, DynamicObject> mapCurrentVersion, String entityNumber, boolean hasInitStatusFiled) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        if (MapUtils.isEmpty(mapCurrentVersion) || MapUtils.isEmpty(correctBoGroupData)) {
            return;
        }

        List<DynamicObject> allData = Lists.newArrayListWithExpectedSize(10);
        Set<Long> boIdSet = buildBoIdSet(mapCurrentVersion);
        //获取最大版本号
        Map<Long, Integer> mapBoIdVersion = DefaultVersionNumberGenService.getInstance().buildMaxVersionMap(serviceHelper, boIdSet);
        Map<Long, List<DynamicObject>> mapBoIdGroupData = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            BoInitGroupKey boInitGroupKey = entry.getKey();
            DynamicObject dyCurrent = entry.getValue();
            List<DynamicObject> dynamicObjectList = correctBoGroupData.get(boInitGroupKey);
            if (dyCurrent == null || CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }

            // Sorts a copy of the list, so the list keeps its order while version numbers follow
            // the sorted order.
            DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
            //用时间排序
            SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjects);
            //第一条生效日期为首次生效日期
            Date firstEffDate = dynamicObjects[0].getDate("bsed");
            // After sorting, element 0 is taken as the earliest version, and its bsed becomes the
            // current object's first effective date.
            dyCurrent.set("firstbsed", firstEffDate);
            Long boId = dyCurrent.getLong("boid");
            //当前版本号最大号+1
            Integer maxVersion = mapBoIdVersion.get(boId);
            // A stored maximum of 0 is treated as 1, so the first new version gets number 2. A
            // stored maximum of 5 gives 6, 7 and so on, one per sorted row.
            if (maxVersion.intValue() == 0) {
                maxVersion = 1;
            }
            int number = maxVersion + 1;

            //版本号、数据状态赋值
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date startDate = dynamicObject.getDate("bsed");
                Date endDate = dynamicObject.getDate("bsled");

                String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(startDate, endDate);
                setVersion(dynamicObject, boId, dataStatus, number, hasInitStatusFiled);
                number++;
            }
            // Keyed by boid, so if two groups share a boid, the later group replaces the earlier
            // one here, although both stay in allData.
            mapBoIdGroupData.put(boId, dynamicObjectList);
            // The current-version object is saved in the same batch as its history rows, which
            // carries the firstbsed set above.
            allData.add(dyCurrent);
            allData.addAll(dynamicObjectList);
        }

        if (MapUtils.isEmpty(mapBoIdGroupData)) {
            return;
        }
        // The event is built first so that its HisTransBo can be passed to the personal-data
        // calculation.
        HisTransBo hisTransBo = saveEvent(mapBoIdGroupData, entityNumber);
        HisCalcPersonalDataBo hisCalcPersonalDataBo = new HisCalcPersonalDataBo(serviceHelper, entityNumber, 0, mapBoIdGroupData);
        hisCalcPersonalDataBo.setHisTransBo(hisTransBo);
        HisPersonalDataService.getInstance().batchCalcPersonalData(hisCalcPersonalDataBo);
        if (CollectionUtils.isNotEmpty(allData)) {
            // Rows are persisted only after the event and the calculation, in a single save call.
            serviceHelper.save(allData.toArray(new DynamicObject[allData.size()]));
        }
    }

    private void setVersion(DynamicObject dynamicObject, Long boId, String dataStatus, int number, boolean hasInitStatusFiled) {
        // Every row written here is a history row, so iscurrentversion is false and the number
        // becomes the hisversion text.
        dynamicObject.set("datastatus", dataStatus);
        //当前版本为false
        dynamicObject.set("iscurrentversion", false);
        //版本号
        String versionNumber = DefaultVersionNumberGenService.getInstance().getVersionByNumber(number);
        dynamicObject.set("hisversion", versionNumber);
        dynamicObject.set("boid", boId);
        DynamicObjectCommonService.getInstance().setMastId(dynamicObject);
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);
        //有初始化状态字段时，置为2
        if (hasInitStatusFiled) {
            // Confirmed rows get initstatus "2".
            dynamicObject.set("initstatus", "2");
        }
    }

    /**
     * Builds one business entry per boid holding the ids of its versions, then saves the event.
     * These ids are non-zero because rebuildDataAndErrorMsg drops any group containing a null or
     * zero id whenever errors exist.
     */
    private HisTransBo saveEvent(Map<Long, List<DynamicObject>> mapBoIdGroupData, String entityNumber) {
        HisTransBo hisTransBo = new HisTransBo();
        List<HisTransBusinessBo> hisTransBusinessBoList = Lists.newArrayListWithExpectedSize(10);
        int count = 0;
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
            hisTransBusinessBo.setBoId(entry.getKey());
            hisTransBusinessBo.setEntityNumber(entityNumber);
            hisTransBusinessBoList.add(hisTransBusinessBo);
            // The same list instance is set on each pass, so the final list holds every bo.
            hisTransBo.setListHisTransBusinessBo(hisTransBusinessBoList);
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            // count totals version rows across all bos, not the number of bos.
            count += dynamicObjectList.size();
            List<HisTransVersionBo> hisTransVersionBoList = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
            for (DynamicObject dynamicObject : dynamicObjectList) {
                HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
                hisTransVersionBo.setVersionId(dynamicObject.getLong("id"));
                hisTransVersionBoList.add(hisTransVersionBo);
            }
            hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
        }

        // Exactly one version in the whole batch is recorded as a single event. Zero versions, or
        // two or more, are recorded as the non-atomic batch type.
        if (count == 1) {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
        } else {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_NOTATOM.getValue());
        }

        HisModelEventService.getInstance().saveEvent(hisTransBo);
        return hisTransBo;
    }

    /**
     * 提取系统数据对象中的BoID保存到Set对象中
     */
    private Set<Long> buildBoIdSet(Map<BoInitGroupKey, DynamicObject> mapCurrentVersion) {
        // Duplicate boids collapse, so the set may be smaller than the map.
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(mapCurrentVersion.size());
        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            DynamicObject dyCurrent = entry.getValue();
            Long boId = dyCurrent.getLong("boid");
            boIdSet.add(boId);
        }

        return boIdSet;
    }
}
