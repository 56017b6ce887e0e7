/*
 * Works out how saving one new dated version of a business record reshapes that record's existing
 * effective versions. calcTipsVo validates the input, loads the record's old effective versions by
 * boid and sorts them by start date. It then checks them and passes them through processVersion,
 * which compares each old date range with the new one. Each old version becomes a trimmed UPDATE
 * copy, a DELETE copy, a split-off NEW piece, or is left out. The result is a map from change-type
 * string to the list of records, built fresh on each call, so the shared singleton keeps no state
 * between calls.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.SortingDynamicObjectEffDateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisVersionCalcApiService {

    /**
     * Created lazily by getInstance; volatile so a thread that sees a non-null value also sees a
     * fully constructed instance under double-checked locking.
     */
    private static volatile HisVersionCalcApiService service = null;

    private HisVersionCalcApiService() {
    }


    public static HisVersionCalcApiService getInstance() {
        if (service == null) {
            synchronized (HisVersionCalcApiService.class) {
                // Checked again inside the lock so two threads that both passed the outer check
                // cannot create two instances.
                if (service == null) {
                    service = new HisVersionCalcApiService();
                }
            }
        }
        return service;
    }

    /**
     * The order of steps matters: base validation must pass before the entity number and boid are
     * read from the parameter, and the old versions must be sorted before validateData, which
     * treats element 0 as the earliest version.
     */
    public HrApiResponse<HisVersionCalcApiResult> calcTipsVo(HisVersionCalcApiParam hisVersionCalcApiParam) {
        //基础参数校验
        String errorMessage = validateBaseParam(hisVersionCalcApiParam);
        //基础参数有效性校验
        if (errorMessage != null) {
            return buildErrorResponse(errorMessage);
        }
        //动态对象
        DynamicObject dynamicObject = hisVersionCalcApiParam.getDynamicObject();
        //实体编码
        String entityNumber = dynamicObject.getDynamicObjectType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        //bo_id
        Long boId = dynamicObject.getLong("boid");
        // The entity to query is taken from the dynamic object's own type name, so the same
        // service works for any entity that has the boid/bsed/bsled fields.
        DynamicObject[] oldEffVersionDys = HisCommonEntityRepository.loadOldEffVersionByBoIdWithoutNoInit(serviceHelper, boId);
        //按生效日期排序
        SortingDynamicObjectEffDateService.getInstance().quickSort(oldEffVersionDys);
        errorMessage = validateData(hisVersionCalcApiParam, oldEffVersionDys);
        if (errorMessage != null) {
            return buildErrorResponse(errorMessage);
        }
        HisVersionCalcApiResult hisVersionCalcApiResult = processVersion(serviceHelper, dynamicObject, oldEffVersionDys);
        HrApiResponse hrApiResponse = new HrApiResponse();
        hrApiResponse.setData(hisVersionCalcApiResult);
        return hrApiResponse;
    }

    /**
     * Returns the message of the first failed check, or null when all pass; the checks run in
     * order because each one reads from the object the previous check proved non-null.
     */
    private String validateBaseParam(HisVersionCalcApiParam hisVersionCalcApiParam) {
        if (hisVersionCalcApiParam == null) {
            return ResManager.loadKDString("参数不能为空。",
                    "HisVersionCalcApiService_1",
                    "hrmp-hbp-business");
        }
        DynamicObject dynamicObject = hisVersionCalcApiParam.getDynamicObject();
        if (dynamicObject == null) {
            return ResManager.loadKDString("参数dynamicObject不能为空。",
                    "HisVersionCalcApiService_2",
                    "hrmp-hbp-business");
        }
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        if (dynamicObjectType == null) {
            return ResManager.loadKDString("获取动态对象类型出错。",
                    "HisVersionCalcApiService_3",
                    "hrmp-hbp-business");
        }
        String entityNumber = dynamicObjectType.getName();
        if (StringUtils.isEmpty(entityNumber)) {
            return ResManager.loadKDString("获取实体编码出错。",
                    "HisVersionCalcApiService_4",
                    "hrmp-hbp-business");
        }
        Long boId = dynamicObject.getLong("boid");
        // A boid of 0 counts as missing, the same as null.
        if (boId == null || boId.longValue() == 0) {
            return ResManager.loadKDString("参数boId不能为空。",
                    "HisVersionCalcApiService_5",
                    "hrmp-hbp-business");
        }

        Date startDate = dynamicObject.getDate("bsed");
        if (startDate == null) {
            return ResManager.loadKDString("参数dynamicObject中生效时间不能为空。",
                    "HisVersionCalcApiService_6",
                    "hrmp-hbp-business");
        }
        // A missing end date means open-ended, so the system maximum date is used only for this
        // comparison; for example, start Jan 10 with end Jan 5 fails, while start Jan 10 with no
        // end passes.
        Date endDate = dynamicObject.getDate("bsled");
        if (endDate == null) {
            endDate = HRDateTimeUtils.getSysMaxDate();
        }
        if (endDate.getTime() < startDate.getTime()) {
            return ResManager.loadKDString("生效时间不能大于失效时间。",
                    "HisVersionCalcApiService_7",
                    "hrmp-hbp-business");
        }
        return null;
    }

    /**
     * Expects oldEffVersionDys already sorted by start date; returns an error message or null.
     */
    private String validateData(HisVersionCalcApiParam hisVersionCalcApiParam, DynamicObject[] oldEffVersionDys) {
        if (oldEffVersionDys == null || oldEffVersionDys.length == 0) {
            return ResManager.loadKDString("旧生效版本为空，数据不符合规范。",
                    "HisVersionCalcApiService_8",
                    "hrmp-hbp-business");
        }
        //排序后的第一个版本
        DynamicObject dynamicObject = oldEffVersionDys[0];
        Date firstEffDate = dynamicObject.getDate("bsed");
        if (firstEffDate == null) {
            return ResManager.loadKDString("旧版生效日期空，数据不符合规范。",
                    "HisVersionCalcApiService_9",
                    "hrmp-hbp-business");
        }
        // The continuity rule applies only when the caller asks for it; otherwise any non-empty
        // history with a dated first version passes.
        if (!hisVersionCalcApiParam.isValidateContinuity()) {
            return null;
        }
        //校验连续性
        //当前数据的失效时间
        Date effEndDate = hisVersionCalcApiParam.getDynamicObject().getDate("bsled");
        if (effEndDate == null) {
            effEndDate = HRDateTimeUtils.getSysMaxDate();
        }
        //一天的时间戳
        if (firstEffDate.getTime() - effEndDate.getTime() > 86400000L) {
            return ResManager.loadKDString("变更有效期与当前基础资料的有效期不连续。",
                    "HisVersionCalcApiService_10",
                    "hrmp-hbp-business");
        }
        return null;
    }

    /**
     * Builds a failed response carrying the message; an empty message yields null, although
     * callers here only call it with a non-null message.
     */
    private HrApiResponse<HisVersionCalcApiResult> buildErrorResponse(String errorMessage) {
        if (StringUtils.isNotEmpty(errorMessage)) {
            HrApiResponse response = new HrApiResponse();
            response.setSuccess(false);
            response.setCode(EnumResponseCode.FAIL.getCode());
            response.setErrorMessage(errorMessage);
            return response;
        }
        return null;
    }


    /**
     * Compares every old version with the new range and files the resulting records under the keys
     * new, update and delete. Old versions always go in as fresh copies, never as the loaded
     * objects.
     */
    private HisVersionCalcApiResult processVersion(HRBaseServiceHelper serviceHelper, DynamicObject dyNew, DynamicObject[] oldEffVersionDys) {
        //结果对象
        HisVersionCalcApiResult hisVersionCalcApiResult = new HisVersionCalcApiResult();
        //中间过渡处理对象
        Map<String, List<DynamicObject>> mapHisVersionCalcData = Maps.newHashMapWithExpectedSize(16);
        //处理新数据，拷贝的新数据
        DynamicObject dyNewCopy = serviceHelper.generateEmptyDynamicObject();
        // Working on a fresh copy means the default end date set below lands on the copy, not on
        // the caller's object.
        HRDynamicObjectUtils.copy(dyNew, dyNewCopy, true);
        List<DynamicObject> newDyList = Lists.newArrayListWithExpectedSize(10);
        newDyList.add(dyNewCopy);
        mapHisVersionCalcData.put(EnumVersionDataChangeType.NEW.getType(), newDyList);
        //新数据的生效时间
        Date effStartDate = dyNewCopy.getDate("bsed");
        //新数据的失效时间
        Date effEndDate = dyNewCopy.getDate("bsled");
        // The default is stored on the copy so the returned NEW record carries an explicit end
        // date.
        if (effEndDate == null) {//如果为空，默认设置为系统最大时间
            effEndDate = HRDateTimeUtils.getSysMaxDate();
            dyNewCopy.set("bsled", effEndDate);
        }
        //处理旧数据
        for (DynamicObject dyOldVersion : oldEffVersionDys) {
            //旧版生效日期
            Date oldEffStartDate = dyOldVersion.getDate("bsed");
            //旧版失效日期
            Date oldEffEndDate = dyOldVersion.getDate("bsled");
            // Versions lacking either date cannot be placed on the timeline and are left out of
            // every list.
            if (oldEffStartDate == null || oldEffEndDate == null) {
                continue;
            }
            // The branch depends only on how the new start compares with the old start; the end
            // dates are examined inside each handler.
            if (effStartDate.getTime() < oldEffStartDate.getTime()) {
                processBeforeVersion(serviceHelper, effEndDate, oldEffStartDate, oldEffEndDate, mapHisVersionCalcData, dyOldVersion);
            } else if (effStartDate.getTime() > oldEffStartDate.getTime()) {
                processAfterVersion(serviceHelper, effStartDate, effEndDate, oldEffEndDate, mapHisVersionCalcData, dyOldVersion);
            } else {
                processEqualsVersion(serviceHelper, effEndDate, oldEffEndDate, mapHisVersionCalcData, dyOldVersion);
            }
        }
        //重新计算更新和新增版本数据的版本状态
        List<DynamicObject> updateDyList = mapHisVersionCalcData.get(EnumVersionDataChangeType.UPDATE.getType());
        HisCommonService.getInstance().calcVersionStatus(updateDyList);
        HisCommonService.getInstance().calcVersionStatus(newDyList);
        hisVersionCalcApiResult.setHisVersionCalcData(mapHisVersionCalcData);
        return hisVersionCalcApiResult;
    }

    /**
     * Handles an old version that starts after the new one. For new Jan 1–10 and old Jan 5–20, the
     * old version is kept from Jan 11 as an UPDATE; for new Jan 1–31 it is fully covered and goes
     * to DELETE. A new end before the old start leaves it untouched.
     */
    private void processBeforeVersion(HRBaseServiceHelper serviceHelper, Date effEndDate, Date oldEffStartDate,
                                      Date oldEffEndDate, Map<String, List<DynamicObject>> mapHisVersionCalcData,
                                      DynamicObject dyOldVersion) {
        // The new range ends inside the old one, so the old version is kept but moved to start the
        // day after the new end.
        if (effEndDate.getTime() >= oldEffStartDate.getTime() && effEndDate.getTime() < oldEffEndDate.getTime()) {
            List<DynamicObject> updateDyList = getDyListByKey(mapHisVersionCalcData, EnumVersionDataChangeType.UPDATE.getType());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DATE, 1);
            Date newDate = calendar.getTime();
            //旧数据处理
            DynamicObject newUpdateDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyOldVersion, newUpdateDy, true);
            newUpdateDy.set("bsed", newDate);
            updateDyList.add(newUpdateDy);
        }
        // The old range lies fully inside the new one, so a copy is marked DELETED instead of
        // being trimmed.
        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            List<DynamicObject> deleteDyList = getDyListByKey(mapHisVersionCalcData, EnumVersionDataChangeType.DELETE.getType());
            //旧数据处理
            DynamicObject newDeleteDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyOldVersion, newDeleteDy, true);
            newDeleteDy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            deleteDyList.add(newDeleteDy);
        }
    }

    /**
     * Handles an old version that starts before the new one. If the new range reaches or passes
     * the old end, the old version is cut to end the day before the new start. If the new range
     * ends earlier, the old version is split in two around it.
     */
    private void processAfterVersion(HRBaseServiceHelper serviceHelper, Date effStartDate, Date effEndDate,
                                     Date oldEffEndDate, Map<String, List<DynamicObject>> mapHisVersionCalcData,
                                     DynamicObject dyOldVersion) {
        // For example, old Jan 1–20 and new Jan 10–31 give an UPDATE of the old version ending Jan
        // 9; a new start after the old end matches neither branch.
        if (effStartDate.getTime() <= oldEffEndDate.getTime() && effEndDate.getTime() >= oldEffEndDate.getTime()) {
            List<DynamicObject> updateDyList = getDyListByKey(mapHisVersionCalcData, EnumVersionDataChangeType.UPDATE.getType());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effStartDate);
            //往前减一天
            calendar.add(Calendar.DATE, -1);
            //旧数据处理
            DynamicObject newUpdateDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyOldVersion, newUpdateDy, true);
            newUpdateDy.set("bsled", calendar.getTime());
            updateDyList.add(newUpdateDy);
        }
        // Split case, e.g. old Jan 1–31 and new Jan 10–20: an UPDATE ends Jan 9, and a NEW copy
        // keeps the old end and starts Jan 21. The new start always precedes the old end here,
        // because validation keeps the new start on or before the new end.
        if (effEndDate.getTime() < oldEffEndDate.getTime()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effStartDate);
            calendar.add(Calendar.DATE, -1);
            DynamicObject newUpdateDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyOldVersion, newUpdateDy, true);
            newUpdateDy.set("bsled", calendar.getTime());

            List<DynamicObject> updateDyList = getDyListByKey(mapHisVersionCalcData, EnumVersionDataChangeType.UPDATE.getType());
            updateDyList.add(newUpdateDy);

            DynamicObject newDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyOldVersion, newDy, true);
            // Reusing the calendar is fine because the earlier end date was already taken out with
            // getTime.
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DATE, 1);
            newDy.set("bsed", calendar.getTime());
            // The split-off tail is a separate new version, so the history version copied from the
            // old record is cleared.
            newDy.set("hisversion", "");
            List<DynamicObject> newList = getDyListByKey(mapHisVersionCalcData, EnumVersionDataChangeType.NEW.getType());
            newList.add(newDy);
        }

    }

    /**
     * Handles an old version with the same start date: it is deleted if the new range reaches its
     * end, else kept from the day after the new end.
     */
    private void processEqualsVersion(HRBaseServiceHelper serviceHelper, Date effEndDate, Date oldEffEndDate,
                                      Map<String, List<DynamicObject>> mapHisVersionCalcData, DynamicObject dyOldVersion) {
        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            DynamicObject newDeleteDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyOldVersion, newDeleteDy, true);
            newDeleteDy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            List<DynamicObject> deleteDyList = getDyListByKey(mapHisVersionCalcData, EnumVersionDataChangeType.DELETE.getType());
            deleteDyList.add(newDeleteDy);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DATE, 1);
            DynamicObject newUpdateDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyOldVersion, newUpdateDy, true);
            newUpdateDy.set("bsed", calendar.getTime());
            List<DynamicObject> updateDyList = getDyListByKey(mapHisVersionCalcData, EnumVersionDataChangeType.UPDATE.getType());
            updateDyList.add(newUpdateDy);
        }
    }

    /**
     * Returns the list stored under the key, creating and storing an empty one on first use, so
     * keys appear in the result only when something was added.
     */
    private List<DynamicObject> getDyListByKey(Map<String, List<DynamicObject>> mapHisVersionCalcData, String key) {
        List<DynamicObject> updateDyList = mapHisVersionCalcData.get(key);
        if (updateDyList == null) {
            updateDyList = Lists.newArrayListWithExpectedSize(10);
            mapHisVersionCalcData.put(key, updateDyList);
        }
        return updateDyList;
    }
}
