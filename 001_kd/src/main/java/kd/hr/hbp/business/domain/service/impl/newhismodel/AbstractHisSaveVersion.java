/*
 * Saves effective-dated history versions of a business entity and prepares the rows that the
 * caller gets back. saveTempVersion handles temporary versions: it marks their status, clears
 * hisversion on non-current rows, and flags the matching prior current rows as modified before
 * saving those prior rows. saveEffVersion handles effective versions in a fixed order. It
 * validates the rows, assigns ids, and groups the rows by boid, copying each current row into a
 * new version row. It then recalculates personal data, loads the old effective versions, and for
 * each boid checks dates, runs version processing and limits pending versions. Finally it saves
 * the re-updated old versions, writes back the current version, saves the event and attachments,
 * and returns the new versions together with the current rows.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachAndDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisModelEventService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisSaveVersion;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据日期模型保存版本共用方法
 * 
 */
public abstract class AbstractHisSaveVersion implements IHisSaveVersion {

    /**
     * 保存数据日期模型临时版本
     *
     * @params HisVersionParamBo，HRBaseServiceHelper serviceHelper
     */
    @Override
    public void saveTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper) {

        // 获取组装的临时版本
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        // Empty input returns before validation, so nothing is queried or saved.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Property metadata is read from the first row only, so every row passed in is assumed to
        // share one entity type.
        DataEntityPropertyCollection properties = dynamicObjects[0].getDataEntityType().getProperties();
        // When the entity has no status or enable field, the matching flag below is false, so
        // status is never overwritten for that entity.
        boolean hasStatus = HisModelImportUtil.hasStatus(properties);
        boolean hasEnable = HisModelImportUtil.hasEnable(properties);
        // 1、校验关键字段
        HisValidateService.getInstance().saveValidate(dynamicObjects);
        Set<Long> boIdSet = new HashSet<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long boId = dynamicObject.getLong("boid");
            boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
            // Both flags must hold before status becomes "A". For example, status "C" with enable
            // other than "10" is rewritten, while an entity without an enable field keeps its
            // status.
            boolean nonSubmitted = hasStatus && !HRStringUtils.equals(dynamicObject.getString("status"), "B");
            boolean nonEnabling = hasEnable && !HRStringUtils.equals(dynamicObject.getString("enable"), "10");
            if (nonSubmitted && nonEnabling) {
                dynamicObject.set("status", "A");
            }
            // Modify info is stamped on every row, current or not.
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);
            // Only non-current rows contribute a boid. Those boids are what the prior current rows
            // are loaded by below.
            if (!isCurrentVersion) {
                boIdSet.add(boId);
                // 非当前版本，hisversion设置为null
                dynamicObject.set("hisversion", null);
            }
        }
        // Entry boids are initialised after hisversion has been cleared, on the same array the
        // caller still holds.
        HRHisEntryObjectUtils.initEntryBoId(dynamicObjects, hisVersionParamBo.getEntityNumber());

        // 2、查询出旧前版本
        DynamicObject[] dynamicObjectCurrentArray = HisCommonEntityRepository.getOldCurrentDataArray(serviceHelper, boIdSet);
        // The temp rows themselves are only mutated here and never saved by this method. Only the
        // prior current rows found by boid are written.
        if (dynamicObjectCurrentArray == null || dynamicObjectCurrentArray.length == 0) {
            return;// 前版本不存在，直接返回
        } else {// 3、修改前版本ismodify=1
            for (DynamicObject dynamicObjectCurrent : dynamicObjectCurrentArray) {
                // Each prior current row is marked as modified and re-stamped with modify info
                // before the save.
                dynamicObjectCurrent.set("ismodify", "1");
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
            }
            // 4、保存前版本
            DynamicObjectCommonService.getInstance().setMastId(dynamicObjectCurrentArray);
            // masterid is set on the whole array right before saving it.
            serviceHelper.save(dynamicObjectCurrentArray);
        }
    }

    /**
     * 保存数据日期模型主版本
     *
     * @params HisVersionParamBo，HRBaseServiceHelper serviceHelper
     * @return
     */
    @Override
    public DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo, HisTransBo hisTransBo,
        HRBaseServiceHelper serviceHelper, boolean isBatch) {
        // 获取参数传递的版本数据
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        // Empty input yields null rather than an empty array, so callers must handle null.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        // 校验关键字段
        HisValidateService.getInstance().saveValidate(dynamicObjects);
        // groupByBoId fills this list with the original current rows that it copied into new
        // versions. It is later used for the write-back and the attachments, and is appended to
        // the returned array.
        List<DynamicObject> currentDynamicObjectList = new ArrayList<>(8);
        String entityNumber = hisVersionParamBo.getEntityNumber();
        List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList = null;
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = hisVersionParamBo.getMapHisAttachmentBos();
        // 处理新版本数据，获取新版本
        if (mapHisAttachmentBos == null) {
            // The empty map is stored back on the parameter object so that the later attachment
            // step and other readers see a non-null map.
            mapHisAttachmentBos = new HashMap<>(8);
            hisVersionParamBo.setMapHisAttachmentBos(mapHisAttachmentBos);
        }
        // The source-id list starts non-null only when attachments were supplied and processing is
        // requested. groupByBoId may still create a list of its own when it copies current rows.
        if (!CollectionUtils.isEmpty(mapHisAttachmentBos) && hisVersionParamBo.isNeedProcessAttachment()) {
            hisAttachmentSourceIdBoList = new ArrayList<>(8);
        }
        HisAttachAndDataBo hisAttachAndDataBo = groupByBoId(dynamicObjects, serviceHelper, currentDynamicObjectList,
            hisAttachmentSourceIdBoList, hisVersionParamBo); // 根据boId分类分组
        // 一个boId一个集合
        Map<Long, List<DynamicObject>> mapBoIdGroupData = hisAttachAndDataBo.getMapBoIdGroupData();
        // The list is re-read from the result because groupByBoId can create a new list that this
        // local variable does not yet reference.
        hisAttachmentSourceIdBoList = hisAttachAndDataBo.getHisAttachmentSourceIdBoList();

        // 保存事件，构造transbo
        hisTransBo = buildHisTransBo(hisVersionParamBo, hisTransBo, mapBoIdGroupData);
        // processing results for each boid are appended to this list in the loop below, so it is
        // created if the trans object has none.
        List<HisTransBusinessBo> listHisTransBusinessBo = hisTransBo.getListHisTransBusinessBo();
        if (listHisTransBusinessBo == null) {
            listHisTransBusinessBo = new ArrayList<>(8);
            hisTransBo.setListHisTransBusinessBo(listHisTransBusinessBo);
        }

        List<DynamicObject> newDynamicObjectResult = new ArrayList<>(8);
        List<DynamicObject> allVersionDynamicObjectResult = new ArrayList<>(8);
        List<DynamicObject> oldReUpdateVersionDys = new ArrayList<>(8);
        // A per-entity setting; when false, at most one pending (to-be-effective) version may
        // exist per boid across old and new rows.
        boolean allowMultiToBeEffData = HisCommonEntityRepository.getAllowMultiToBeEffData(entityNumber);
        Set<Long> boIdSet = mapBoIdGroupData.keySet();
        // 对所有数据重算个人数据
        HisCalcPersonalDataBo hisCalcPersonalDataBo =
            new HisCalcPersonalDataBo(serviceHelper, entityNumber, hisVersionParamBo.getPersonalDataType(), mapBoIdGroupData);
        // Personal data for all groups is recalculated against the trans object before the old
        // versions are loaded and before version processing runs.
        hisCalcPersonalDataBo.setHisTransBo(hisTransBo);
        HisPersonalDataService.getInstance().batchCalcPersonalData(hisCalcPersonalDataBo);
        // 查询旧版本的所有生效版本
        DynamicObject[] allOldDynamicObjects = HisCommonEntityRepository.loadOldEffVersionByBoIds(serviceHelper, boIdSet);
        // 按数据boId分类
        Map<Long, List<DynamicObject>> mapDyListGroup = getDyListGroupByBoId(allOldDynamicObjects);

        // Each boid is processed on its own: its old versions are looked up, its dates are
        // checked, processVersion runs, the pending-version limit is enforced, the old statuses
        // are recalculated, and one trans business entry is recorded.
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            Long boId = entry.getKey();
            List<DynamicObject> newDynamicObjectList = entry.getValue(); // 当前数据需要同时进行保存的数据

            // 本次提交数据对应的旧版本数据
            List<DynamicObject> dynamicObjectList = mapDyListGroup.get(boId);
            DynamicObject[] oldDynamicObjects = null;
            // oldDynamicObjects stays null when the boid has no stored effective versions. The
            // later steps read null as "no history".
            if (dynamicObjectList != null && dynamicObjectList.size() > 0) {
                oldDynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
            }
            // 生效开始结束日期校验
            EffStartEndDateBo[] effStartEndDateBos = buildStartEndDateBoList(newDynamicObjectList);
            // Date validation is optional. validateDate also returns early when there are no old
            // versions, so a boid saved for the first time is not range-checked here.
            if (hisVersionParamBo.isNeedValidateDate()) {
                validateDate(entityNumber, newDynamicObjectList, oldDynamicObjects, boId);
            }
            // 保存前的版本数据，也要保存到transbo
            HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
            hisTransBusinessBo.setBoId(boId);
            hisTransBusinessBo.setEntityNumber(entityNumber);

            // processVersion receives the sorted date ranges and the old versions for this boid.
            // It fills the business trans entry and may add to the attachment list and to
            // oldReUpdateVersionDys, which collects old versions across all boids.
            HisVersionCalcService.getInstance().processVersion(newDynamicObjectList, effStartEndDateBos, oldDynamicObjects,
                hisTransBusinessBo, serviceHelper, hisAttachmentSourceIdBoList, oldReUpdateVersionDys);

            // 扁平化新版本
            newDynamicObjectResult.addAll(newDynamicObjectList);

            // 判断是否存在多条待生效的判断
            long toBeEffDataCount = 0;
            // Pending old versions are counted from their stored datastatus. reCalcVersionStatus
            // only recalculates that status further down, after this check.
            if (oldDynamicObjects != null && oldDynamicObjects.length > 0) {
                toBeEffDataCount = Arrays.stream(oldDynamicObjects).filter(
                    hisDy -> HRStringUtils.equals(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), hisDy.getString("datastatus"))).count();
            }

            if (!CollectionUtils.isEmpty(newDynamicObjectList)) {
                toBeEffDataCount += newDynamicObjectList.stream().filter(
                    dy -> HRStringUtils.equals(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), dy.getString("datastatus"))).count();
            }
            // For example, one pending old version plus one pending new version gives a count of
            // 2, which throws when multiple pending versions are not allowed.
            if (!allowMultiToBeEffData && toBeEffDataCount > 1) {
                throw new KDBizException(ResManager.loadKDString("该基础资料只允许存在一条待生效的数据版本", "AbstractHisSaveVersion_1",
                    "hrmp-hbp-business", new Object[] {}));
            }
            // 构造transbo数据，旧版本的数据状态重新计算
            reCalcVersionStatus(oldDynamicObjects, allVersionDynamicObjectResult);
            // 是否是主实体事务还是子实体保存事务
            hisTransBusinessBo.setMainBo(hisVersionParamBo.getMainBoId() != null && hisVersionParamBo.getMainBoId().longValue() == boId.longValue());
            // The business entry is flagged as the main one only when its boid equals the
            // parameter's mainBoId.
            listHisTransBusinessBo.add(hisTransBusinessBo);
        }

        // 删除新数据
        removeNewDy(oldReUpdateVersionDys);
        // The preceding removeNewDy call dropped the rows that have no id, so only rows that
        // already have an id are saved here.
        saveOldVersion(serviceHelper, oldReUpdateVersionDys);

        // 移除 已删除 版本
        Set<String> dataStatusSet = new HashSet<>(4);
        dataStatusSet.add(EnumHisDataVersionStatus.DELETED.getStatus());
        // Deleted versions are dropped from the new-version list before it is merged and written
        // back.
        removeVersion(newDynamicObjectResult, dataStatusSet);

        // 移除 临时 版本
        dataStatusSet.add(EnumHisDataVersionStatus.TEMP.getStatus());
        // The same set now holds both deleted and temp, so old versions lose both kinds before the
        // merge.
        removeVersion(allVersionDynamicObjectResult, dataStatusSet);

        // 将本次处理的新版本数据合并到所有版本数据集合中allDynamicObjects
        allVersionDynamicObjectResult.addAll(newDynamicObjectResult);

        // 新生成的版本，补充到transbo中
        buildNewVersionHisTransBo(hisTransBo, newDynamicObjectResult);

        // 回写当前版本,allDynamicObjects
        Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion = groupDynamicObjectByBoId(allVersionDynamicObjectResult);
        // The write-back receives every remaining version grouped by boid, plus the current rows
        // that groupByBoId collected. The grouping returns null when the merged list is empty.
        HisWriteBackCurrentBo hisWriteBackCurrentBo =
            new HisWriteBackCurrentBo(entityNumber, mapBoIdGroupAllVersion, currentDynamicObjectList, null);
        HisWriteBackCurrentService.getInstance().WriteBackCurrentVersion(hisWriteBackCurrentBo);

        // 保存事件
        if (isBatch == false) {
            // The event is saved only for non-batch calls whose recursion flag is false. Otherwise
            // the flag is reset so that it does not carry over to the next call.
            if (hisTransBo != null && hisTransBo.getRecursionNoSave() == false) {
                IHisModelEventService hisModelEventService = new HisModelEventService();
                hisModelEventService.saveEvent(hisTransBo);
                // The id of the saved event is copied back to the parameter object for the caller.
                hisVersionParamBo.setEventId(hisTransBo.getEventId());
            } else {
                //用完重置不保存子实体事件
                hisTransBo.setRecursionNoSave(false);
            }
        }

        // 扁平化前版本
        newDynamicObjectResult.addAll(currentDynamicObjectList);

        // 更新附档
        if (hisVersionParamBo.isNeedProcessAttachment()) {
            // Attachments are processed after the event and the write-back, using the current rows
            // to fill in sources that processVersion did not record.
            processAttachment(hisAttachmentSourceIdBoList, currentDynamicObjectList, mapHisAttachmentBos, entityNumber);
        }

        // 设置masterid，初始化分录boid
        DynamicObject[] dynamicObjectsResult = newDynamicObjectResult.toArray(new DynamicObject[newDynamicObjectResult.size()]);
        // The result is the new versions followed by the current rows. masterid and entry boids
        // are set on all of them before returning.
        DynamicObjectCommonService.getInstance().setMastId(dynamicObjectsResult);
        HRHisEntryObjectUtils.initEntryBoId(dynamicObjectsResult, entityNumber);
        return dynamicObjectsResult;
    }

    /**
     * Validates the new date ranges against this boid's stored versions. It throws KDBizException
     * with the service's message on the first reported error.
     */
    private void validateDate(String entityNumber, List<DynamicObject> newDynamicObjectList, DynamicObject[] oldDynamicObjects, Long boId) {
        // With no old versions there is nothing to overlap or connect to, so the check is skipped.
        if (oldDynamicObjects == null || oldDynamicObjects.length == 0) {
            return;
        }
        EffStartEndDateBo[] effStartEndDateBos = buildStartEndDateBoList(newDynamicObjectList);
        // The ranges are rebuilt and sorted here because the caller's array is not passed in.
        List<HisValidateRespBo> hisValidateRespBoList =
            HisEffDateCommonService.getInstance().validateVersionDateSection(entityNumber, effStartEndDateBos, boId);
        // Only the first response is inspected; later entries in the list are ignored.
        if (hisValidateRespBoList != null && hisValidateRespBoList.size() > 0) {
            HisValidateRespBo hisValidateRespBo = hisValidateRespBoList.get(0);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }
        }
        // 校验新版本和旧版本时间是否连续，不连续就报错
        List<EffStartEndDateBo> effStartEndDateBoList = new ArrayList<>(oldDynamicObjects.length);
        // Old ranges are taken in load order with no sorting, unlike the new ranges.
        for (DynamicObject dynamicObject : oldDynamicObjects) {
            EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
            effStartEndDateBo.setEffectStartDate(dynamicObject.getDate("bsed"));
            effStartEndDateBo.setEffectEndDate(dynamicObject.getDate("bsled"));
            effStartEndDateBoList.add(effStartEndDateBo);
        }
        // A gap between the new and old ranges is reported through isError on a single response.
        HisValidateRespBo hisValidateRespBo =
            HisEffDateCommonService.getInstance().validateVersionDisconnect(effStartEndDateBos, effStartEndDateBoList, boId);
        if (hisValidateRespBo != null && hisValidateRespBo.isError()) {
            throw new KDBizException(hisValidateRespBo.getMsg());
        }

    }

    /**
     * Prepares the incoming rows in place. It gives new rows ids, gives brand-new data a boid, and
     * recomputes datastatus from the dates. Each current row is copied into a fresh version row,
     * and the results are grouped per boid for the caller.
     */
    private HisAttachAndDataBo groupByBoId(DynamicObject[] dynamicObjects, HRBaseServiceHelper serviceHelper, List<DynamicObject> currentDynamicObjectList,
        List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList, HisVersionParamBo hisVersionParamBo) {
        // Both of these are read by the row's position i in the input array, so they must line up
        // with dynamicObjects.
        long[] firstVersionIds = hisVersionParamBo.getFirstVersionIds();
        List<Map<String, Object>> customizedFiledValue = hisVersionParamBo.getCustomizedFiledValue();
        int size = dynamicObjects.length;
        Map<Long, List<DynamicObject>> mapBoIdGroupData = new HashMap<>(size);
        String entityName = dynamicObjects[0].getDataEntityType().getName();

        // Only the ids of rows that already exist are collected. Rows with a null or zero id are
        // new and are assigned ids later.
        Set<Long> idSet = new HashSet<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            if (id != null && id.longValue() != 0L) {
                idSet.add(id);

            }
        }

        Set<Long> oldIdSet = null;
        if (idSet != null && idSet.size() > 0) {
            // oldIdSet stays null when every row is new, which turns off the "already confirmed"
            // check below.
            oldIdSet = HisCommonEntityRepository.getEffectVersionBoId(serviceHelper, idSet);
        }

        DataEntityPropertyCollection properties = dynamicObjects[0].getDataEntityType().getProperties();
        boolean hasStatus = HisModelImportUtil.hasStatus(properties);

        // 2*size ids are generated. ids[i] is used for a new row without an id, and ids[size+i]
        // for the copy made from row i. For example, with size 3, rows use ids[0..2] and copies
        // use ids[3..5], so the two never collide.
        long[] ids = ORM.create().genLongIds(entityName, 2 * size);
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            Long boId = dynamicObject.getLong("boid");
            Long id = dynamicObject.getLong("id");
            // When the field exists, status is set to "C" on every row regardless of its previous
            // value.
            if (hasStatus) {
                dynamicObject.set("status", "C");
            }
            // 新增数据，id等于null或者0
            if (id == null || id.longValue() == 0L) {
                // The new row takes the id at its own position in the first half of the generated
                // block.
                id = ids[i];
                dynamicObject.set("id", id);
            } else {
                // 已确认变更成功的数据不允许再次变更
                String dataStatus = dynamicObject.getString("datastatus");
                // An existing row that is not temp and whose id already has an effective version
                // is rejected. A temp row with the same id passes.
                if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(dataStatus) && oldIdSet != null && oldIdSet.contains(id)) {
                    String errorMsg = ResManager.loadKDString("该数据已确认变更成功，不允许再次变更", "AbstractHisSaveVersion_4", "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), errorMsg), new Object[0]);
                }
            }

            // 注意 新增生效数据时 业务主键（boId）等于null或者0
            if (boId == null || boId.longValue() == 0L) {
                // A new row's boid becomes its own id, and the row is marked current, which sends
                // it into the copy branch below.
                boId = id;
                dynamicObject.set("boid", boId);
                dynamicObject.set("iscurrentversion", '1');
            }

            boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
            DynamicObject dyNewVersion = null;

            // boid与id相同时，由当前版本复制出一条新版本
            if (boId.longValue() == id.longValue()) {
                // boid equal to id identifies the current-version row, so a non-current row must
                // not have that shape.
                if (!isCurrentVersion) {
                    throw new KDBizException(
                        ResManager.loadKDString("非当前前版本数据，不允许(业务ID)boid与主键(fid)相同", "AbstractHisSaveVersion_3", "hrmp-hbp-business", new Object[0]));
                }

                // The copy gets either a caller-supplied first-version id or an id from the second
                // half of the generated block.
                dyNewVersion = serviceHelper.generateEmptyDynamicObject();
                long newId = getVersionId(ids, firstVersionIds, i, size);
                dyNewVersion.set("id", newId);

                // boid ==id 记录需要更新附档的源单ID（新数据是从前版本复制的，因此源单ID就是boId）
                if (hisAttachmentSourceIdBoList == null) {
                    // When the caller passed null, a list is created locally. It reaches the
                    // caller only through the returned HisAttachAndDataBo.
                    hisAttachmentSourceIdBoList = new ArrayList<>(10);
                }
                HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                hisAttachmentSourceIdBo.setId(newId);
                hisAttachmentSourceIdBo.setSourceId(boId);
                // The copy's attachments come from the boid row, and the copy is flagged as a
                // first version.
                hisAttachmentSourceIdBo.setFirstVersion(true);
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);

                // Every property except id and masterid is copied, with the last argument as
                // passed. The copy therefore keeps the new id set just above.
                HRDynamicObjectUtils.copy(dynamicObject, dyNewVersion, getBaseIgnoreKeys(), true);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dyNewVersion);

                dynamicObject.set("iscurrentversion", '1'); // 变更后，之前的当前版本数据需要更新
                // The original current row goes into currentDynamicObjectList and not into the
                // per-boid group; the copy takes its place there.
                currentDynamicObjectList.add(dynamicObject);

                // 新版本的数据状态按生效日期计算
                dyNewVersion.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
                // 新版本为非当前版本
                dyNewVersion.set("iscurrentversion", '0');
                // Customized field values are applied only to copies, using the same index i.
                setCustomizedFiledValue(dyNewVersion, i, customizedFiledValue);
            }
            // 按生效日期重算数据状态
            dynamicObject.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
            dynamicObject.set("iscurrentversion", '0');

            // 按boId分组
            List<DynamicObject> dynamicObjectList = mapBoIdGroupData.get(boId);
            if (dynamicObjectList == null) {
                dynamicObjectList = new ArrayList<>();
            }
            // A copied current row is represented in the group by its copy, while any other row is
            // grouped as itself.
            if (dyNewVersion != null) {
                dynamicObjectList.add(dyNewVersion);
            } else {// boid != id
                dynamicObjectList.add(dynamicObject);
            }
            // Rows sharing a boid are appended to one list in input order.
            mapBoIdGroupData.put(boId, dynamicObjectList);
        }

        HisAttachAndDataBo hisAttachAndDataBo = new HisAttachAndDataBo();
        hisAttachAndDataBo.setMapBoIdGroupData(mapBoIdGroupData);
        hisAttachAndDataBo.setHisAttachmentSourceIdBoList(hisAttachmentSourceIdBoList);
        return hisAttachAndDataBo;

    }

    /**
     * 构造数据日期模型事件
     * 
     * @param hisVersionParamBo
     * @param hisTransBo
     * @param mapBoIdGroupData
     * @return
     */
    private HisTransBo buildHisTransBo(HisVersionParamBo hisVersionParamBo, HisTransBo hisTransBo, Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        // A missing trans object is created here, so the caller always gets a non-null one back.
        if (hisTransBo == null) {
            hisTransBo = new HisTransBo();
        }
        // 单人单条
        if (mapBoIdGroupData.size() == 1) {
            // A single boid counts as a single transaction. With several boids, the type is atomic
            // or non-atomic according to the parameter.
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
        } else {
            boolean atomicTrans = hisVersionParamBo.isAtomicTrans();
            if (atomicTrans) {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
            } else {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_NOTATOM.getValue());
            }
        }

        return hisTransBo;
    }

    /**
     * 把新生成的版本，补充到transbo中
     * 
     * @param hisTransBo
     * @param newDynamicObjectResult
     */
    private void buildNewVersionHisTransBo(HisTransBo hisTransBo, List<DynamicObject> newDynamicObjectResult) {
        // Nothing is added when there is no trans object or no new version.
        if (hisTransBo == null || CollectionUtils.isEmpty(newDynamicObjectResult)) {
            return;
        }
        List<HisTransBusinessBo> hisTransBusinessBoList = hisTransBo.getListHisTransBusinessBo();
        Map<Long, HisTransBusinessBo> businessBoMap = new HashMap<>(8);
        // Existing business entries are indexed by boid. With duplicate boids, the later entry
        // wins.
        for (HisTransBusinessBo hisTransBusinessBo : hisTransBusinessBoList) {
            businessBoMap.put(hisTransBusinessBo.getBoId(), hisTransBusinessBo);
        }
        // New versions are regrouped by boid so that each one is attached to its boid's business
        // entry.
        Map<Long, List<DynamicObject>> mapBoIdGroupData = groupDynamicObjectByBoId(newDynamicObjectResult);
        ORM orm = ORM.create();
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            Long boId = entry.getKey();
            List<DynamicObject> newDynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(newDynamicObjectList)) {
                continue;
            }
            HisTransBusinessBo hisTransBusinessBo = businessBoMap.get(boId);
            // A boid that has no entry from the main loop gets a new one appended to the trans
            // list.
            if (hisTransBusinessBo == null) {
                hisTransBusinessBo = new HisTransBusinessBo();
                hisTransBusinessBo.setBoId(boId);
                hisTransBusinessBoList.add(hisTransBusinessBo);
            }
            List<HisTransVersionBo> hisTransVersionBoList = hisTransBusinessBo.getListHisTransVersionBo();
            if (CollectionUtils.isEmpty(hisTransVersionBoList)) {
                hisTransVersionBoList = new ArrayList<>(8);
                hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
            }
            if (CollectionUtils.isEmpty(newDynamicObjectList)) {
                continue;
            }
            String entityNumber = newDynamicObjectList.get(0).getDataEntityType().getName();
            hisTransBusinessBo.setEntityNumber(entityNumber);

            // One id is generated per row even when most rows already have ids. The step counter
            // advances only when an id is actually used.
            long[] ids = getIds(orm, entityNumber, newDynamicObjectList);
            int step = 0;
            for (DynamicObject dynamicObject : newDynamicObjectList) {
                HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
                Long versionId = dynamicObject.getLong("id");
                // A row still lacking an id gets the next unused generated id, and that id is also
                // recorded as the version id.
                if (versionId == null || versionId.longValue() == 0) {
                    versionId = ids[step];
                    dynamicObject.set("id", versionId);
                    step++;
                }
                hisTransVersionBo.setVersionId(versionId);
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }

    }

    /**
     * 批量获取版本表id
     *
     * @param orm
     * @param entityNumber
     * @param newDynamicObjectList
     * @return
     */
    private long[] getIds(ORM orm, String entityNumber, List<DynamicObject> newDynamicObjectList) {
        return orm.genLongIds(entityNumber, newDynamicObjectList.size());
    }

    /**
     * 重新计算版本的状态
     * 
     * @param oldDynamicObjects
     * @param allVersionDynamicObjectResult
     */
    private void reCalcVersionStatus(DynamicObject[] oldDynamicObjects, List<DynamicObject> allVersionDynamicObjectResult) {
        // A boid with no history contributes nothing to the all-versions list.
        if (oldDynamicObjects == null || oldDynamicObjects.length == 0) {
            return;// 前版本不存在，直接返回
        }
        for (DynamicObject oldDynamicObject : oldDynamicObjects) {
            String dataStatus = oldDynamicObject.getString("datastatus");
            // Deleted versions keep their status; every other old version has its status
            // recomputed from bsed and bsled.
            if (!EnumHisDataVersionStatus.DELETED.getStatus().equals(dataStatus)) {
                String newDataStatus = HisEffDateCommonService.getInstance().calcDataStatus(oldDynamicObject.getDate("bsed"), oldDynamicObject.getDate("bsled"));
                // The status is written only when the computed value is non-null and differs from
                // the stored one.
                if (newDataStatus != null && !newDataStatus.equals(dataStatus)) {
                    oldDynamicObject.set("datastatus", newDataStatus);

                }
            }
        }
        DynamicObjectCommonService.getInstance().setMastId(oldDynamicObjects);
        // Every old version, deleted ones included, is appended; the caller filters out deleted
        // and temp rows afterwards.
        Collections.addAll(allVersionDynamicObjectResult, oldDynamicObjects);
    }

    private Map<Long, List<DynamicObject>> groupDynamicObjectByBoId(List<DynamicObject> dynamicObjectResult) {
        if (CollectionUtils.isEmpty(dynamicObjectResult)) {
            // Returns null rather than an empty map for an empty list, which the write-back
            // receives as is.
            return null;

        }
        Map<Long, List<DynamicObject>> mapBoIdGroupData = new HashMap<>(dynamicObjectResult.size());
        for (DynamicObject dynamicObject : dynamicObjectResult) {
            Long boId = dynamicObject.getLong("boid");
            List<DynamicObject> subDynamicObjectList = null;
            // Rows are appended per boid in list order.
            if (mapBoIdGroupData.containsKey(boId)) {
                subDynamicObjectList = mapBoIdGroupData.get(boId);
            } else {
                subDynamicObjectList = new ArrayList<>(8);
            }
            subDynamicObjectList.add(dynamicObject);
            mapBoIdGroupData.put(boId, subDynamicObjectList);
        }
        return mapBoIdGroupData;

    }

    /**
     * 构建生效日期数组
     *
     * @param dynamicObjectList
     * @return
     */
    private EffStartEndDateBo[] buildStartEndDateBoList(List<DynamicObject> dynamicObjectList) {
        // Null or empty input gives null; saveEffVersion passes this through to processVersion and
        // validateDate.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        List<EffStartEndDateBo> effStartEndDateBoList = new ArrayList<>(dynamicObjectList.size());
        if (dynamicObjectList == null || dynamicObjectList.size() == 0) {
            return null;
        }
        for (DynamicObject dynamicObject : dynamicObjectList) {
            EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            effStartEndDateBo.setEffectStartDate(effStartDate);
            effStartEndDateBo.setEffectEndDate(effEndDate);
            effStartEndDateBoList.add(effStartEndDateBo);
        }
        EffStartEndDateBo[] effStartEndDateBos = effStartEndDateBoList.toArray(new EffStartEndDateBo[effStartEndDateBoList.size()]);
        // The ranges are sorted ascending in place before being returned.
        SortingEffStartEndDateBoService.getInstance().quickSort(effStartEndDateBos); // 从小到大排序
        return effStartEndDateBos;
    }

    private void removeVersion(List<DynamicObject> newDynamicObjectResult, Set<String> dataStatusSet) {
        // 移除指定数据状态的版本
        Iterator<DynamicObject> it = newDynamicObjectResult.iterator();
        while (it.hasNext()) {
            DynamicObject dynamicObject = it.next();
            // Removal happens in place through the iterator, so the caller's list shrinks.
            if (dataStatusSet.contains(dynamicObject.getString("datastatus"))) {
                it.remove();
            }
        }

    }

    /**
     * 处理附件信息
     *
     * @param hisAttachmentSourceIdBoList
     * @param currentDynamicObjectList
     * @param mapHisAttachmentBos
     * @param entityNumber
     */
    private void processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList, List<DynamicObject> currentDynamicObjectList,
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos, String entityNumber) {
        // A null list is replaced locally so the current-row sources can still be added.
        if (hisAttachmentSourceIdBoList == null) {
            hisAttachmentSourceIdBoList = new ArrayList<>(8);
        }
        // 前版本补充
        Set<Long> setKey = new HashSet<Long>(8);
        // The source ids already recorded let current rows that processVersion has already covered
        // be skipped.
        hisAttachmentSourceIdBoList.forEach(hisAttachmentSourceIdBo -> setKey.add(hisAttachmentSourceIdBo.getSourceId()));
        for (DynamicObject dynamicObject : currentDynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            // A current row whose own id is not yet a recorded source gets an entry that maps its
            // id to its sourcevid.
            if (!setKey.contains(id)) {
                HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                hisAttachmentSourceIdBo.setId(dynamicObject.getLong("id"));
                hisAttachmentSourceIdBo.setSourceId(dynamicObject.getLong("sourcevid"));
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);
            }
        }
        // The combined list, the attachments keyed by id and the entity number go to the
        // attachment service in a single call.
        HisAttachmentService.processAttachment(hisAttachmentSourceIdBoList, mapHisAttachmentBos, entityNumber);

    }

    /**
     * 按boid分组
     *
     * @param allDynamicObjects
     * @return
     */
    private Map<Long, List<DynamicObject>> getDyListGroupByBoId(DynamicObject[] allDynamicObjects) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);

        // The map is keyed by boid, and each list keeps the load order of the old versions.
        for (DynamicObject dynamicObject : allDynamicObjects) {
            Long boId = dynamicObject.getLong("boid");
            List<DynamicObject> dynamicObjectList = map.get(boId);
            if (dynamicObjectList == null) {
                dynamicObjectList = new ArrayList<>();
                map.put(boId, dynamicObjectList);
            }
            dynamicObjectList.add(dynamicObject);
        }

        return map;
    }

    /**
     * 主键忽略列表，id和本体id
     *
     * @return
     */
    private Set<String> getBaseIgnoreKeys() {
        // A new set is built on each call, so callers may modify it.
        Set<String> ignoreKeys = new HashSet<>();
        ignoreKeys.add("id");
        ignoreKeys.add("masterid");
        return ignoreKeys;
    }

    private void removeNewDy(List<DynamicObject> oldReUpdateVersionDys) {
        if (oldReUpdateVersionDys == null || oldReUpdateVersionDys.size() == 0) {
            return;
        }
        // 不保存新数据
        for (Iterator<DynamicObject> dynamicObjectIterator = oldReUpdateVersionDys.iterator(); dynamicObjectIterator.hasNext();) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long id = dynamicObject.getLong("id");
            // A row with a non-zero id is kept. A row with a null or zero id was built from new
            // data and is removed so that it is not saved as an old version.
            if (id != null && id.longValue() != 0) {
                continue;
            }
            // 新数据拼装的旧数据，移除
            dynamicObjectIterator.remove();
        }

    }

    // 需重新保存的老版本数据，保存
    private void saveOldVersion(HRBaseServiceHelper serviceHelper, List<DynamicObject> oldReUpdateVersionDys) {
        // 已失效版本填充失效时间
        for (DynamicObject dynamicObject : oldReUpdateVersionDys) {
            String dataStatus = dynamicObject.getString("datastatus");
            Date date = dynamicObject.getDate("brled");
            // An invalidated version with no brled value gets the current time before saving, and
            // existing values are kept.
            if (EnumHisDataVersionStatus.INVALIDED.getStatus()
                .equals(dataStatus) && date == null) {
                dynamicObject.set("brled", new Date());
            }
        }

        // The save goes ahead even for an empty list.
        serviceHelper.save(oldReUpdateVersionDys.toArray(new DynamicObject[oldReUpdateVersionDys.size()]));
    }

    /**
     * 首次变更不需要修改主键时，使用相同的id，id没值时会生成新值
     *
     * @param ids
     * @param firstVersionIds
     * @param i
     * @param size
     * @return
     */
    private Long getVersionId(long[] ids, long[] firstVersionIds, int i, int size) {
        // Caller-supplied ids are used only when the array has exactly one entry per input row;
        // otherwise the id comes from the second half of the generated block.
        if (firstVersionIds == null || firstVersionIds.length == 0 || size != firstVersionIds.length) {
            return ids[size + i];
        }
        // The primitive is boxed, so the null check below never triggers; only a zero value falls
        // back.
        Long newID = firstVersionIds[i];
        if (newID == null || newID.longValue() == 0) {
            return ids[size + i];
        } else {
            // A non-zero supplied id becomes the copy's primary key. For example, firstVersionIds
            // {5, 0} with size 2 gives 5 for i=0 and ids[3] for i=1.
            return newID;
        }
    }

    /**
     * 外部设置的特殊字段的值
     *
     * @param dyNewVersion
     * @param i
     * @param customizedFiledValue
     */
    private void setCustomizedFiledValue(DynamicObject dyNewVersion, int i, List<Map<String, Object>> customizedFiledValue) {
        if (customizedFiledValue == null || customizedFiledValue.size() == 0) {
            return;
        }
        // The list is read at the row's index, so it must have an entry for every input row that
        // gets copied.
        Map<String, Object> customizedFiledValueMap = customizedFiledValue.get(i);

        DataEntityPropertyCollection dataEntityPropertyCollection = dyNewVersion.getDynamicObjectType().getProperties();
        for (Map.Entry entry : customizedFiledValueMap.entrySet()) {
            String filedName = (String)entry.getKey();
            // Keys that are empty or not properties of the copy's type are skipped silently
            // instead of raising an error.
            if (StringUtils.isEmpty(filedName) || !dataEntityPropertyCollection.containsKey(filedName)) {
                continue;
            }
            dyNewVersion.set(filedName, entry.getValue());
        }

    }

}
