/*
 * Turns grouped raw rows into history-versioned business objects. Input is validated first, and
 * any group containing an invalid row is dropped, with its other rows flagged. Each remaining
 * group is sorted by the "bsed" start date, and "bsled" end dates are chained backwards from the
 * latest row. Every row gets a version number and a shared boid, and a separate current-version
 * row is copied from the row that is in effect today. All resulting rows are saved in one call,
 * and change events are recorded per group only when that save raised no exception.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.DefaultVersionNumberGenService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * desc: 历史初始化Bo
 */
public class HisInitBoService {


    /**
     * Volatile makes the double-checked locking in getInstance work: other threads see either null
     * or a fully built instance.
     */
    private static volatile HisInitBoService service = null;

    private HisInitBoService(){

    }

    public static HisInitBoService getInstance(){
        if (service == null){
            // The second null check inside the lock stops two threads that both passed the first
            // check from creating two instances.
            synchronized (HisInitBoService.class){
                if (service == null){
                    service = new HisInitBoService();
                }
            }
        }
        return service;
    }


    /**
     * 方法描述：初始化Bo子版本
     * @param hisInitBoApiParam 初始化子版本参数
     * @return 初始化结果
     */
    public HisInitDataAndError initBo(HisInitBoApiParam hisInitBoApiParam){
        // 基础校验 ----------------------------------------------------------------------------------------------

        HisInitValidateDataAndError hisInitValidateDataAndError = HisInitBoValidateService.getInstance().initBoValidate(hisInitBoApiParam);
        HisInitDataAndError hisInitDataAndError = new HisInitDataAndError();
        hisInitDataAndError.setBaseValidateResult(hisInitValidateDataAndError.getBaseValidateResult());
        hisInitDataAndError.setErrorMessageListMap(hisInitValidateDataAndError.getErrorMessageListMap());
        // A non-null base validation result rejects the whole request, so it returns before any
        // grouping, saving or event work.
        if (hisInitValidateDataAndError.getBaseValidateResult() != null){
            return hisInitDataAndError;
        }
        // Keyed by row id; rebuildDataAndErrorMsg adds group-level messages into this map.
        Map<Long, List<String>> errorMessageListMap = hisInitValidateDataAndError.getErrorMessageListMap();
        // 所有数据 -------------------------------------------------------------------------------------------------------------
        Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap = hisInitValidateDataAndError.getData();
        // 单个分组内部数据完整校验 ---------------------------------------------------------------------------------------------------------
        Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData = rebuildDataAndErrorMsg(errorMessageListMap, boInitGroupKeyListMap);
        // 初始化Bo主流程 ------------------------------------------------------------------------------------------------------
        IDataEntityType dataEntityTypes = hisInitBoApiParam.getDynamicObjects()[0].getDataEntityType();
        // The first input object's entity type is used as the entity for every group, for id
        // generation, saving and events.
        String entityNumber = dataEntityTypes.getName();

        // Groups that have no row in effect today get no result here, so they are neither saved
        // nor given events.
        Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap = this.realBoGroupData(entityNumber, realBoGroupData);
        // Returns the save exception's message, or null when the save went through or there was
        // nothing to save.
        String errorMessage = this.saveData(hisInitBoApiResultMap, entityNumber);
        // Events are built only after a successful save, from the same results that were saved.
        if (errorMessage == null) {
            this.buildHisTransBoAndSaveEvent(hisInitBoApiResultMap, entityNumber);
        }
        // Replaces the earlier null validation result with the save error, so a non-null value
        // here signals a failed save.
        hisInitDataAndError.setBaseValidateResult(errorMessage);
        hisInitDataAndError.setData(hisInitBoApiResultMap);
        return hisInitDataAndError;
    }

    /**
     * 方法描述：重新封装数据和错误信息，单个分组内部数据完整校验
     * @param errorMessageListMap 错误信息列表
     * @param boInitGroupKeyListMap 分组数据
     * @return 重新封装后的数据
     */
    public Map<BoInitGroupKey, List<DynamicObject>> rebuildDataAndErrorMsg(Map<Long, List<String>> errorMessageListMap, Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap){
        // With no recorded errors or no data, the input map is returned as is, and the per-row id
        // checks below do not run.
        if (MapUtils.isEmpty(errorMessageListMap) || MapUtils.isEmpty(boInitGroupKeyListMap)) {
            return boInitGroupKeyListMap;
        }
        Set<Long> errorIdSet = errorMessageListMap.keySet();
        // A linked map keeps groups in input order, which later decides which pre-generated id
        // each group receives.
        Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData = Maps.newLinkedHashMapWithExpectedSize(16);
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : boInitGroupKeyListMap.entrySet()) {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)){
                continue;
            }
            boolean boHasErrorRow = false;
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                // One bad row rejects the whole group. A missing or zero id counts as bad, as does
                // any id already in the error map.
                if (id == null || id == 0 || errorIdSet.contains(id)) {
                    boHasErrorRow = true;
                    break;
                }
            }
            if (boHasErrorRow) {
                // Example: a group has rows 1, 2 and 3, and row 2 has an error. Rows 1 and 3 get
                // the group message, row 2 keeps its own messages, and none of the three rows is
                // passed on.
                for (DynamicObject dynamicObject : dynamicObjectList) {
                    Long id = dynamicObject.getLong("id");
                    // A row without an id cannot be keyed in the error map, so it gets no message.
                    if (id == null || id == 0) {
                        continue;
                    }
                    List<String> errorMsgList = errorMessageListMap.get(id);
                    // Only rows with no message yet get the group message, so a row's own errors
                    // are not mixed with it.
                    if (CollectionUtils.isEmpty(errorMsgList)){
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

    /**
     * 方法描述：处理分组Bo数据
     * @param entityNumber 实体
     * @param realBoGroupData 已经过滤的分组数据
     * @return 封装完成的Bo数据
     */
    private Map<BoInitGroupKey, HisInitBoApiResult> realBoGroupData(String entityNumber, Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData){
        // Returns a new empty map rather than null, so saveData and the event step can both handle
        // it.
        if (MapUtils.isEmpty(realBoGroupData)){
            return Maps.newHashMap();
        }
        Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap = Maps.newHashMapWithExpectedSize(realBoGroupData.size());
        // 获取忽略字段
        Set<String> ignoreKeys = HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys();
        // Bo初始化主流程
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Ids are generated up front, one per group, and handed out in iteration order through
        // step.
        long[] ids = ORM.create().genLongIds(entityNumber, realBoGroupData.size());
        int step = 0;
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : realBoGroupData.entrySet()) {
           List<DynamicObject> dynamicObjectList = entry.getValue();
           if (CollectionUtils.isEmpty(dynamicObjectList)){
               continue;
           }
           DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);

            // step advances even when getBoId keeps an existing boid, so each group's id comes
            // from a fixed position in ids.
            Long boId = getBoId(dynamicObjects, ids[step]);
            step++;
           // 生效日期排序
            SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjects);
            // Bo初始化步骤一
            int length = dynamicObjects.length;
            Date endDate = null;
            // 创建一个当前有效版本
            DynamicObject dynamicObjectCurrent = serviceHelper.generateEmptyDynamicObject();
            //  当前行
            DynamicObject effDynamicObject = null;
            List<DynamicObject> newDynamicObjectList = Lists.newArrayListWithExpectedSize(length + 1);
            // 倒序遍历
            for (int i = length - 1; i >= 0; i--) {
                DynamicObject dynamicObject = dynamicObjects[i];
                Date startDate = dynamicObject.getDate("bsed");
                if (i == length - 1){
                    endDate = HisEffDateCommonService.getInstance().getDate2999(null);
                }
                dynamicObject.set("bsled", endDate);
                // The status comes from each row's own start and end dates. The row judged
                // EFFECTING becomes the source of the current version.
                String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(startDate, endDate);
                if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)){
                    // Because the loop runs backwards, if several rows were judged effecting, the
                    // lowest index assigned last wins.
                    effDynamicObject = dynamicObject;
                }
                // 更新截止日期，用于下一条使用
                endDate = HRDateTimeUtils.addDays(-1, startDate);
                // Version numbers follow sorted order, so the earliest row is number 1.
                // newDynamicObjectList, however, holds rows from latest to earliest.
                setVersion(dynamicObject, boId, dataStatus, i + 1);
                newDynamicObjectList.add(dynamicObject);
            }
            // 是否有当前有效版本
            // Bo初始化步骤二 --------------------------------------------------------------------------------------------------------------
            if (effDynamicObject != null) {
                // Copies every field except the base ignore keys from the effective row into the
                // freshly generated row.
                HRDynamicObjectUtils.copy(effDynamicObject, dynamicObjectCurrent, ignoreKeys, true);
                setCurrentVersion(dynamicObjectCurrent, boId, effDynamicObject);
                // 首次生效日期为排序后第一条的生效日期
                dynamicObjectCurrent.set("firstbsed", dynamicObjects[0].getDate("bsed"));
            }else {
                // At this point the group's rows have already been given end dates, statuses and
                // versions in memory, but without a current version the group is not added to the
                // result.
                continue;
            }
            // 封装数据 -------------------------------------------------------------------------------------------------------
            HisInitBoApiResult hisInitBoApiResult = new HisInitBoApiResult();
            hisInitBoApiResult.setBoId(boId);
            // The current-version row is appended last, after all historical rows.
            newDynamicObjectList.add(dynamicObjectCurrent);
            hisInitBoApiResult.setDynamicObjectList(newDynamicObjectList);
            hisInitBoApiResultMap.put(entry.getKey(), hisInitBoApiResult);
        }
        return hisInitBoApiResultMap;
    }

    /**
     * 方法描述：设置历史版本信息
     * @param dynamicObject 历史版本数据对象
     * @param boId boId
     * @param dataStatus 状态
     * @param number 序号
     */
    private void setVersion(DynamicObject dynamicObject, Long boId, String dataStatus, int number){
        // 设置数据状态
        dynamicObject.set("datastatus", dataStatus);
        // 设置版本不是当前有效版本
        dynamicObject.set("iscurrentversion", false);
        // 设置版本号
        String versionNumber = DefaultVersionNumberGenService.getInstance().getVersionByNumber(number);
        // The version string is derived from the row's sequence number by
        // DefaultVersionNumberGenService.
        dynamicObject.set("hisversion", versionNumber);
        // 设置BoId
        dynamicObject.set("boid", boId);
        // 设置mastId和修改信息
        DynamicObjectCommonService.getInstance().setMastId(dynamicObject);
        // setMastId and the modify info are applied after boid is set, the same order used for the
        // current row.
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);
    }

    /**
     * 方法描述：设置当前版本信息
     * @param dynamicObjectCurrent 当前有效版本数据对象
     * @param boId boId
     * @param effDynamicObject 当前有效版本信息
     */
    private void setCurrentVersion(DynamicObject dynamicObjectCurrent, Long boId, DynamicObject effDynamicObject){
        dynamicObjectCurrent.set("iscurrentversion", true);
        // sourcevid links the current row back to the historical row it was copied from.
        dynamicObjectCurrent.set("sourcevid", effDynamicObject.get("id"));
        // id 使用 boId
        dynamicObjectCurrent.set("id", boId);
        dynamicObjectCurrent.set("boid", boId);
        dynamicObjectCurrent.set("ismodify", "0");
        // 设置mastId和修改信息
        DynamicObjectCommonService.getInstance().setMastId(dynamicObjectCurrent);
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
    }

    /**
     * 方法描述：所有数据的boid一致且不为0时沿用该boid，否则使用新生成的id
     * @param dynamicObjects 需要处理的对象
     * @param newBoId 通过Orm生成的id
     * @return 统一的BoId
     */
    private Long getBoId(DynamicObject[] dynamicObjects, Long newBoId){
        // 找出boId
        Set<Long> defineBoIdSet = Arrays.stream(dynamicObjects).map(x -> x.getLong("boid")).collect(Collectors.toSet());
        // The set size is 1 only when every row carries the same boid. Example: boids 5 and 5 keep
        // 5. Boids 5 and 7 use newBoId, and so do 0 and 0.
        if (defineBoIdSet == null || defineBoIdSet.size() != 1){
            return newBoId;
        }

        Long[] defineBoIds = defineBoIdSet.toArray(new Long[1]);
        if (defineBoIds[0] != 0){
            return defineBoIds[0];
        }
        return newBoId;
    }

    /**
     * 方法描述：构建变更执行事件
     * @param hisInitBoApiResultMap 封装初始化后的数据，通过其中bo id 是否有值来判断是否初始化
     * @param entityNumber 当前主实体标识
     */
    private void buildHisTransBoAndSaveEvent(Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap, String entityNumber){
        // Nothing to record when no group produced a result, including when no save happened.
        if (MapUtils.isEmpty(hisInitBoApiResultMap)) {
            return ;
        }
        for (Map.Entry<BoInitGroupKey, HisInitBoApiResult> entry : hisInitBoApiResultMap.entrySet()) {
            HisInitBoApiResult hisInitBoApiResult = entry.getValue();
            Long boId = hisInitBoApiResult.getBoId();
            List<DynamicObject> dynamicObjectList = hisInitBoApiResult.getDynamicObjectList();
            // Results without a boId, or with no rows, are skipped.
            if (boId == null || CollectionUtils.isEmpty(dynamicObjectList)){
                continue;
            }
            HisTransBo hisTransBo = new HisTransBo();
            // A group with one row is sent as a single event batch. A group with more rows is sent
            // as one atomic batch.
            if (dynamicObjectList.size() == 1) {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
            } else {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
            }
            // 设置主实体信息
            List<HisTransBusinessBo> hisTransBusinessBoList = Lists.newArrayListWithExpectedSize(1);
            HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
            hisTransBusinessBo.setBoId(boId);
            hisTransBusinessBo.setEntityNumber(entityNumber);
            hisTransBusinessBoList.add(hisTransBusinessBo);
            hisTransBo.setListHisTransBusinessBo(hisTransBusinessBoList);

            // Each row becomes a version entry, including the current-version row, whose id equals
            // the boid.
            List<HisTransVersionBo> hisTransVersionBoList =  Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
            for (DynamicObject dynamicObject : dynamicObjectList) {
                HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
                hisTransVersionBo.setVersionId(dynamicObject.getLong("id"));
                hisTransVersionBoList.add(hisTransVersionBo);
            }
            hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
            // One event is saved per group. A failure here occurs after the data save has already
            // completed.
            HisModelEventService.getInstance().saveEvent(hisTransBo);
        }
    }

    /**
     * 方法描述：保存数据信息
     * @param hisInitBoApiResultMap 将要保存的数据
     * @param entityNumber 实体标识
     * @return 错误信息，无错误时为null
     */
    private String saveData(Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap, String entityNumber){
        if (MapUtils.isEmpty(hisInitBoApiResultMap)) {
            return null;
        }
        // The null and length checks below are extra guards; an empty map already returned above.
        HisInitBoApiResult[] hisInitBoApiResults = hisInitBoApiResultMap.values().toArray(new HisInitBoApiResult[hisInitBoApiResultMap.size()]);
        if (hisInitBoApiResults == null || hisInitBoApiResults.length == 0){
            return null;
        }
        List<DynamicObject> dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // 将数据封装之后，就只需要遍历保存信息即可。
        for (HisInitBoApiResult hisInitBoApiResult : hisInitBoApiResults) {
            // Rows from all groups are flattened into one list, so a single save call covers every
            // group.
            dynamicObjectList.addAll(hisInitBoApiResult.getDynamicObjectList());
        }

        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
        // 保存数据
        try {
            // An exception here fails the whole batch, and no group gets events.
            serviceHelper.save(dynamicObjects);
        } catch (Exception ex){
            // The exception is not rethrown; its message is returned so initBo can report it as
            // the base validation result.
            return ex.getMessage();
        }
        return null;
    }
}
