/*
 * Saves initial history versions without assigning version numbers. initVersionSave reruns
 * validation, drops any business-object group containing a failing row, and passes the remaining
 * groups to saveData. saveData sorts each group by bsed, sets the data status, boid, master id and
 * modify info through setVersion, and then writes only the history rows in one save call. No event
 * is recorded, no personal data is calculated, and the current-version objects themselves are not
 * saved.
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
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class HisInitVersionSaveService {

    /**
     * Lazily created single instance guarded by volatile double-checked locking in getInstance.
     */
    private volatile static HisInitVersionSaveService service = null;

    private HisInitVersionSaveService() {
    }

    public static HisInitVersionSaveService getInstance() {
        if (service == null) {
            synchronized (HisInitVersionSaveService.class) {
                if (service == null) {
                    service = new HisInitVersionSaveService();
                }
            }
        }
        return service;
    }


    /**
     * 方法一：校验数据为主
     * //1、调用校验接口。"保存接口"先调用"校验接口"
     * //2、数据不合规，追加错误信息
     * //3、去掉含有错误的整个业务对象
     */
    public HisInitVersionValidateDataAndError initVersionSave(HisInitVersionApiParam hisInitVersionApiParam) {
        //1.调用校验接口。“保存”接口会对数据先做“校验”再做“保存”
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = HisInitVersionValidateService.getInstance().initVersionValidate(hisInitVersionApiParam);
        // A null result or a base-level validation failure is returned at once, before anything is
        // written.
        if (hisInitVersionValidateDataAndError == null || null != hisInitVersionValidateDataAndError.getBaseValidateResult()) {
            return hisInitVersionValidateDataAndError;

        }
        Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap = hisInitVersionValidateDataAndError.getData();
        //2.数据不合规，追加错误信息
        Map<Long, List<String>> errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();

        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = hisInitVersionValidateDataAndError.getMapCurrentVersion();

        DynamicObject[] dynamicObjects = mapCurrentVersion.values().toArray(new DynamicObject[]{});
        // No current-version objects means there is no entity type to save under, so the method
        // returns early.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return hisInitVersionValidateDataAndError;
        }

        // The entity type and number of the first current-version object apply to the whole batch.
        IDataEntityType dataEntityTypes = dynamicObjects[0].getDataEntityType();
        String entityNumber = dataEntityTypes.getName();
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
     * Keeps only the groups whose rows all have a non-zero id with no recorded error. Rows in
     * rejected groups that have no message yet get the group-level message. With an empty error
     * map, the input is returned unchanged.
     */
    public Map<BoInitGroupKey, List<DynamicObject>> rebuildDataAndErrorMsg(Map<Long, List<String>> errorMessageListMap, Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap) {
        if (MapUtils.isEmpty(errorMessageListMap) || MapUtils.isEmpty(boInitGroupKeyListMap)) {
            return boInitGroupKeyListMap;
        }
        // keySet is a live view of the error map, so ids marked while rejecting one group also
        // count as errors in later groups.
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
                // A null or zero id alone is enough to reject the whole group.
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
                    List<String> errorMsgList = errorMessageListMap.get(id);
                    if (CollectionUtils.isEmpty(errorMsgList)) {
                        errorMsgList = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
                        errorMessageListMap.put(id, errorMsgList);
                        String errorMessage = String.format(ResManager.loadKDString("本分组内有其他版本数据错误，不允许保存。", "HisInitBoService_1", "hrmp-hbp-business", new Object[0]));
                        errorMsgList.add(errorMessage);
                    }

                }
            } else {
                realBoGroupData.put(entry.getKey(), dynamicObjectList);
            }
        }
        return realBoGroupData;

    }

    private void saveData(Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData, Map<BoInitGroupKey, DynamicObject> mapCurrentVersion, String entityNumber, boolean hasInitStatusFiled) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        if (MapUtils.isEmpty(mapCurrentVersion) || MapUtils.isEmpty(correctBoGroupData)) {
            return;
        }

        List<DynamicObject> allData = Lists.newArrayListWithExpectedSize(10);
        Map<Long, List<DynamicObject>> mapBoIdGroupData = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            BoInitGroupKey boInitGroupKey = entry.getKey();
            DynamicObject dyCurrent = entry.getValue();
            // Groups removed by the filter give no list here and are skipped.
            List<DynamicObject> dynamicObjectList = correctBoGroupData.get(boInitGroupKey);
            if (dyCurrent == null || CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }

            DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
            // Sorts a copy of the array; the list handed to save keeps its original order.
            SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjects);
            //数据状态赋值
            Long boId = dyCurrent.getLong("boid");
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date startDate = dynamicObject.getDate("bsed");
                Date endDate = dynamicObject.getDate("bsled");

                // The status is derived from each row's own bsed and bsled range.
                String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(startDate, endDate);
                setVersion(dynamicObject, boId, dataStatus, hasInitStatusFiled);
            }
            // Keyed by boid. A later group with the same boid replaces the earlier entry, but both
            // groups' rows are still in allData.
            mapBoIdGroupData.put(boId, dynamicObjectList);
            allData.addAll(dynamicObjectList);
        }

        if (MapUtils.isEmpty(mapBoIdGroupData)) {
            return;
        }


        if (CollectionUtils.isNotEmpty(allData)) {
            // Only history rows are saved; the current-version objects are left as they were.
            serviceHelper.save(allData.toArray(new DynamicObject[allData.size()]));
        }
    }

    private void setVersion(DynamicObject dynamicObject, Long boId, String dataStatus, boolean hasInitStatusFiled) {
        // Rows are stored as non-current history rows. hisversion is not touched, so rows keep
        // whatever value they already had.
        dynamicObject.set("datastatus", dataStatus);
        //当前版本为false
        dynamicObject.set("iscurrentversion", false);
        //初始化不赋值版本号
        dynamicObject.set("boid", boId);
        DynamicObjectCommonService.getInstance().setMastId(dynamicObject);
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);

        //有初始化状态字段时，置为0
        if (hasInitStatusFiled) {
            // Rows saved by this path get initstatus "0".
            dynamicObject.set("initstatus", "0");
        }
    }

    /**
     * 提取系统数据对象中的BoID保存到Set对象中
     */
    private Set<Long> buildBoIdSet(Map<BoInitGroupKey, DynamicObject> mapCurrentVersion) {
        // Collects each current-version object's boid, with duplicates collapsed.
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(mapCurrentVersion.size());
        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            DynamicObject dyCurrent = entry.getValue();
            Long boId = dyCurrent.getLong("boid");
            boIdSet.add(boId);
        }

        return boIdSet;
    }
}
