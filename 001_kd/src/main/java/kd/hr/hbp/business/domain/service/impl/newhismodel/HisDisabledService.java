/*
 * Switches business objects between enabled and disabled. For linear time-sequence entities it
 * writes a new history version for each matching row that carries the new enable flag, or updates
 * temporary rows in place, then passes the new versions through the version-change service,
 * version numbering and save. For non-linear entities it only sets enable on the loaded rows and
 * hands them to the non-linear time service. Callers share one instance from getInstance and enter
 * through disableOrEnableBo. When new versions are saved, the attachment map they produced is
 * written back into the caller's HisEnableParamBo.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisPersonalDataRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDisabledService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisNonLineTimeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-call state, only the static shared instance and logger, so one instance can serve
 * every caller.
 */
public class HisDisabledService implements IHisDisabledService {

    /**
     * volatile is needed for the double-checked locking below, so that another thread never sees a
     * reference to a half-built instance.
     */
    private static volatile HisDisabledService hisDisabledService = null;

    private static final Log LOGGER = LogFactory.getLog(HisDisabledService.class);

    /**
     * The first null check avoids the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static HisDisabledService getInstance() {
        if (hisDisabledService == null) {
            synchronized (HisDisabledService.class) {
                if (hisDisabledService == null) {
                    hisDisabledService = new HisDisabledService();
                }
            }
        }
        return hisDisabledService;
    }

    @Override
    public void disableOrEnableBo(HisEnableParamBo hisEnableParamBo) {
        String entityNumber = hisEnableParamBo.getHisBaseBo().getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不能为空", "HisDisabledService_1", "hrmp-hbp-business"));
        }
        List<Long> boIdList = hisEnableParamBo.getHisBaseBo().getBoIdList();
        // At least one source of rows is required. The non-linear branch below loads by boIdList,
        // or else uses dyCurrents.
        if (CollectionUtils.isEmpty(boIdList) && hisEnableParamBo.getHisBaseBo().getDyCurrents() == null) {
            throw new KDBizException(ResManager.loadKDString("boid列表与dyCurrents参数不能全为空", "HisDisabledService_2", "hrmp-hbp-business"));
        }

        String entityType = HisCommonService.getInstance().entityInhRelation(entityNumber);
        if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)) {
            if (hisEnableParamBo.isDisabled()) {
                disableTimeSeqBo(hisEnableParamBo);
            } else {
                enableTimeSeqBo(hisEnableParamBo);
            }
        } else if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
            DynamicObject[] nonLineRelEffectingDys = hisEnableParamBo.getHisBaseBo().getDyCurrents();
            // A non-empty boIdList wins over any supplied dyCurrents. Rows are reloaded by
            // filtering the id column, not boid, with the boIdList values.
            if (!CollectionUtils.isEmpty(boIdList)) {
                QFilter qFilter = new QFilter("id", "in", boIdList);
                nonLineRelEffectingDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber, qFilter);
            }
            // Nothing to change, so it returns without calling the non-linear service.
            if (ArrayUtils.isEmpty(nonLineRelEffectingDys)) {
                return;
            }
            // 批量修改enable为0或者1
            Arrays.stream(nonLineRelEffectingDys)
                    .forEach(nonLineRelEffectingDy -> {
                        if (hisEnableParamBo.isDisabled()) {
                            nonLineRelEffectingDy.set("enable", "0");
                        } else {
                            nonLineRelEffectingDy.set("enable", "1");
                        }
                    });
            // No save happens in this method. The flagged rows are only handed to
            // handleDisableOrEnableData on a new service object.
            IHisNonLineTimeService hisNonLineTimeService = new HisNonLineTimeService();
            hisNonLineTimeService.handleDisableOrEnableData(nonLineRelEffectingDys);
        }
    }

    /**
     * Disables linear time-sequence objects. It collects the bo ids, including enabled personal
     * sub-records, and picks the rows valid at the effect date or now. Each row then either gets
     * enable 0 in place, or is copied into a new disabled version that runs to 2999-12-31.
     */
    private void disableTimeSeqBo(HisEnableParamBo hisEnableParamBo) {
        String entityNumber = hisEnableParamBo.getHisBaseBo().getEntityNumber();
        List<Long> boIdList = hisEnableParamBo.getHisBaseBo().getBoIdList();
        // Without boIdList the ids are taken from the supplied rows.
        if (boIdList == null) {
            DynamicObject[] dyCurrents = hisEnableParamBo.getHisBaseBo().getDyCurrents();
            // The list built here is a fresh ArrayList. When boIdList was supplied, though, the
            // addAll below writes into the list held by the caller's hisBaseBo.
            boIdList = new ArrayList<>(dyCurrents.length);
            for (DynamicObject dyCurrent : dyCurrents) {
                boIdList.add(dyCurrent.getLong("boid"));
            }
        }
        //处理人员主档时，将对应的人员子档一起操作
        List<Long> personalIdList = getPersonalIds(hisEnableParamBo.getEffectDate(),
                hisEnableParamBo.getHisBaseBo().getEntityNumber(), boIdList);
        // A null result means the entity is not base-data controlled or has no sub-records.
        // Appended ids only matter when rows are loaded below, because supplied dyCurrents are
        // used as given.
        if (personalIdList != null) {
            boIdList.addAll(personalIdList);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        Date effectDate = hisEnableParamBo.getEffectDate();
        //只取yyyy-MM-dd
        effectDate = HRDateTimeUtils.splitYYYY_MM_DD(effectDate);

        // now is only set when no effect date was given, and it is only used for EFFECTING rows.
        Date now = null;
        DynamicObject[] dynamicObjects = hisEnableParamBo.getHisBaseBo().getDyCurrents();
        // With no date, all current valid rows are loaded and EFFECTING ones later start at the
        // masked now date. With a date, the version valid on that day is loaded.
        if (effectDate == null) {
            now = HisEffDateCommonService.getInstance().getNowMaskDate(entityNumber);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                dynamicObjects = HisCommonEntityRepository.getAllCurrentValidDataByBoId(serviceHelper, boIdList);
            }
        } else {
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                dynamicObjects = HisCommonEntityRepository.getValidDataVersionByDate(serviceHelper, boIdList, effectDate);
            }
        }

        //不存在当前数据，直接返回
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(8);
        ORM orm = ORM.create();
        List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList = Lists.newArrayListWithCapacity(8);

        List<DynamicObject> dynamicObjectTempList = new ArrayList<>(4);

        // Only the first row's type is checked, so all rows are taken to share one type. Without a
        // status field a row counts as "C" and can never take the in-place branch.
        boolean hasStatus = dynamicObjects[0].getDynamicObjectType().getProperties().containsKey("status");
        // One id is reserved per row, indexed by i. For example, with three rows where row 1 is
        // temp with status B, ids[1] goes unused and rows 0 and 2 get ids[0] and ids[2].
        long[] ids = orm.genLongIds(entityNumber, dynamicObjects.length);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            String dataStatus = dynamicObject.getString("datastatus");
            //数据状态为临时且变更状态为B时不插入新版本，直接更新原版本为停用
            String status = hasStatus ? dynamicObject.getString("status") : "C";
            if (EnumHisDataVersionStatus.TEMP.getStatus().equals(dataStatus) &&
                    "B".equals(status)) {
                dynamicObject.set("enable", "0");
                dynamicObjectTempList.add(dynamicObject);
            } else {
                DynamicObject dyNewVersion = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dynamicObject, dyNewVersion);
                dyNewVersion.set("id", ids[i]);
                boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
                // Entry boids are regenerated only when the source is the current temp version, so
                // the copy does not share entry bo ids with it.
                if (EnumHisDataVersionStatus.TEMP.getStatus().equals(dataStatus) && isCurrentVersion) {
                    //对于原临时版本数据：初始化分录信息生成新的boid
                    HRHisEntryObjectUtils.initEntryBoId(new DynamicObject[]{dyNewVersion}, entityNumber);
                }
                //版本生效日期直接取停用日期
                if (effectDate == null) {
                    // When no date is given and the row is not EFFECTING, bsed keeps the value
                    // copied from the source row.
                    if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)) {
                        //当前日期
                        dyNewVersion.set("bsed", now);
                    }
                } else {
                    dyNewVersion.set("bsed", effectDate);
                }
                //设置版本截止日期为2999/12/31
                try {
                    // Only parseDate throws ParseException. If it did, the error would be logged
                    // and setSimpleModifyInfo and setMastId would be skipped too, since they share
                    // this try block.
                    Date effEndDate = HRDateTimeUtils.parseDate("2999-12-31");
                    dyNewVersion.set("bsled", effEndDate);
                    //配置默认的版本修改信息
                    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dyNewVersion);
                    //配置mast_id
                    DynamicObjectCommonService.getInstance().setMastId(dyNewVersion);
                } catch (ParseException ex) {
                    LOGGER.error(ex);
                }
                dyNewVersion.set("iscurrentversion", "0");
                dyNewVersion.set("enable", "0");

                dynamicObjectList.add(dyNewVersion);

                // Pairs each new version id with the source row's sourcevid so attachments can be
                // mapped onto the new version in buildHisVersionParamBo.
                HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                hisAttachmentSourceIdBo.setId(ids[i]);
                hisAttachmentSourceIdBo.setSourceId(dynamicObject.getLong("sourcevid"));
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);
            }
        }
        // The order is saveEffVersion, then version numbers on its returned rows, then save.
        // NO_PROCESS_DATA is used because sub-records were already added to boIdList.
        if (dynamicObjectList.size() > 0) {
            HisVersionParamBo hisVersionParamBo = buildHisVersionParamBo(entityNumber, dynamicObjectList,
                    hisAttachmentSourceIdBoList, hisEnableParamBo);
            hisVersionParamBo.setPersonalDataType(EnumHisPersonalDataType.NO_PROCESS_DATA.getType());
            DynamicObject[] dataCol = HisVersionChangeService.getInstance().saveEffVersion(hisVersionParamBo);
            HisVersionNumberService.getInstance().calcVersionNumber(entityNumber, dataCol);
            serviceHelper.save(dataCol);
            hisEnableParamBo.setMapHisAttachmentBos(hisVersionParamBo.getMapHisAttachmentBos());
        }
        // Temp rows changed in place are saved after the new versions and never pass through the
        // version-change service.
        if (dynamicObjectTempList.size() > 0) {
            serviceHelper.save(dynamicObjectTempList.toArray(new DynamicObject[dynamicObjectTempList.size()]));
        }
    }

    /**
     * Enables linear time-sequence objects. The effect date is never null here, and each non-temp
     * row gets a new enabled version whose range comes from the stored effective start and end of
     * its boid.
     */
    private void enableTimeSeqBo(HisEnableParamBo hisEnableParamBo) {
        String entityNumber = hisEnableParamBo.getHisBaseBo().getEntityNumber();

        List<Long> boIdList = hisEnableParamBo.getHisBaseBo().getBoIdList();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        Date effectDate = getEffectDate(hisEnableParamBo, entityNumber);

        List<DynamicObject> dynamicObjectList = new ArrayList<>(8);
        DynamicObject[] dyCurrents = hisEnableParamBo.getHisBaseBo().getDyCurrents();
        if (dyCurrents == null || dyCurrents.length == 0) {
            dyCurrents = HisCommonEntityRepository.getAllCurrentValidDataByBoId(serviceHelper, boIdList);
        }
        // Unlike disable, which checks only for null, an empty list is also rebuilt here from the
        // boids of the loaded rows.
        if (CollectionUtils.isEmpty(boIdList)) {
            boIdList = new ArrayList<>(dyCurrents.length);
            for (DynamicObject dynamicObject : dyCurrents) {
                boIdList.add(dynamicObject.getLong("boid"));
            }
        }
        // The map is keyed by boid. A row whose boid has no entry produces no new version and is
        // skipped silently.
        Map<Long, EffStartEndDateBo> mapBoIdDate = HisCommonEntityRepository.getVersionEffEndDate(serviceHelper, boIdList, effectDate);
        ORM orm = ORM.create();
        List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList = Lists.newArrayListWithCapacity(8);
        List<DynamicObject> dynamicObjectTempList = new ArrayList<>(4);

        // As in disable, ids are reserved for every row, including temp rows that do not use
        // theirs.
        long[] ids = orm.genLongIds(entityNumber, dyCurrents.length);
        for (int i = 0; i < dyCurrents.length; i++) {
            DynamicObject dynamicObject = dyCurrents[i];
            //数据状态为临时不插入新版本，直接更新原版本
            if (EnumHisDataVersionStatus.TEMP.getStatus().equals(dynamicObject.getString("datastatus"))) {
                dynamicObject.set("enable", "1");
                dynamicObjectTempList.add(dynamicObject);
            } else {
                DynamicObject dyNewVersion = serviceHelper.generateEmptyDynamicObject();

                Long boId = dynamicObject.getLong("boid");
                HRDynamicObjectUtils.copy(dynamicObject, dyNewVersion);
                dyNewVersion.set("id", ids[i]);

                EffStartEndDateBo effStartEndDateBo = mapBoIdDate.get(boId);
                if (effStartEndDateBo != null) {
                    Date dateEffectStartDate = effStartEndDateBo.getEffectStartDate();
                    Date dateEffectEndDate = effStartEndDateBo.getEffectEndDate();

                    // 版本起始日期
                    if (dateEffectStartDate == null || dateEffectStartDate.getTime() <= effectDate.getTime()) {
                        dyNewVersion.set("bsed", effectDate);
                    } else {
                        dyNewVersion.set("bsed", dateEffectStartDate);
                    }

                    // The end date comes from the stored range, unlike the fixed 2999-12-31 used
                    // when disabling.
                    dyNewVersion.set("bsled", dateEffectEndDate);

                    // 默认的版本修改信息
                    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dyNewVersion);
                    // mast_id
                    DynamicObjectCommonService.getInstance().setMastId(dyNewVersion);

                    dyNewVersion.set("iscurrentversion", "0");
                    dyNewVersion.set("enable", "1");

                    HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                    hisAttachmentSourceIdBo.setId(ids[i]);
                    hisAttachmentSourceIdBo.setSourceId(dynamicObject.getLong("sourcevid"));
                    hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);

                    dynamicObjectList.add(dyNewVersion);
                }
            }
        }

        if (dynamicObjectList.size() > 0) {

            HisVersionParamBo hisVersionParamBo = buildHisVersionParamBo(entityNumber, dynamicObjectList, hisAttachmentSourceIdBoList, hisEnableParamBo);
            // The personal data type is set as the literal 4 here, whereas disable uses
            // NO_PROCESS_DATA.
            hisVersionParamBo.setPersonalDataType(4);
            DynamicObject[] dataCol = HisVersionChangeService.getInstance().saveEffVersion(hisVersionParamBo);
            HisVersionNumberService.getInstance().calcVersionNumber(entityNumber, dataCol);
            serviceHelper.save(dataCol);
            hisEnableParamBo.setMapHisAttachmentBos(hisVersionParamBo.getMapHisAttachmentBos());
        }
        if (dynamicObjectTempList.size() > 0) {
            serviceHelper.save(dynamicObjectTempList.toArray(new DynamicObject[dynamicObjectTempList.size()]));
        }
    }

    /**
     * Returns the caller's date as given, without the yyyy-MM-dd truncation that disable applies,
     * or the masked now date when none was supplied.
     */
    private Date getEffectDate(HisEnableParamBo hisEnableParamBo, String entityNumber) {
        Date effectDate = hisEnableParamBo.getEffectDate();
        if (effectDate == null) {
            return HisEffDateCommonService.getInstance().getNowMaskDate(entityNumber);
        }
        return effectDate;
    }

    /**
     * Builds the version request that applies at once. Attachments are processed here from the id
     * and sourceId pairs, before the version service runs.
     */
    private HisVersionParamBo buildHisVersionParamBo(String entityNumber, List<DynamicObject> dynamicObjectList,
                                                     List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
                                                     HisEnableParamBo hisEnableParamBo) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setEntityNumber(entityNumber);
        // 生成新版本需要的dys
        hisVersionParamBo.setHisDyns(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
        //附件：单独处理新版本的附件映射关系
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = HisAttachmentService.processAttachment(hisAttachmentSourceIdBoList, entityNumber);
        hisVersionParamBo.setMapHisAttachmentBos(mapHisAttachmentBos);
        //附件已单独处理
        hisVersionParamBo.setNeedProcessAttachment(false);

        //原子性
        hisVersionParamBo.setAtomicTrans(hisEnableParamBo.isAtomicTrans());
        hisVersionParamBo.setEventId(hisEnableParamBo.getEventId());
        return hisVersionParamBo;
    }

    /**
     * Narrows a list of sub-record boids to those with a matching version, and returns null for a
     * null entity, a non-base-data entity or no sub-records. The masterIdSet argument receives bo
     * ids. For example, sub-records {11,12,13} where only 11 and 13 match give [11,13].
     */
    public List<Long> getPersonalIds(Date disableDate, String entityNumber, List<Long> masterIdSet) {
        if (entityNumber == null) {
            return null;
        }
        // The Boolean result is unboxed by the negation below.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        //非基础资料类型直接返回
        if (!isBaseDataCtrl) {
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        //获取对应人员主档的人员子档
        List<Long> personalBoIdSet = HisPersonalDataRepository.getBoIdListByMasterId(serviceHelper, masterIdSet);
        if (personalBoIdSet == null) {
            return null;
        }

        // The same masked now date as the callers' fallback is used, so that the version filter
        // below always has a date.
        if (disableDate == null) {
            disableDate = HisEffDateCommonService.getInstance().getNowMaskDate(entityNumber);
        }

        QFilter idQFilter = new QFilter("boid", "in", personalBoIdSet);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter currentDateQFilter = new QFilter("bsed", "<=", disableDate)
                .and(new QFilter("bsled", ">=", disableDate));
        // A version matches if it starts on or after the disable date, or if its bsed..bsled range
        // covers that date. A version that ended before that date is excluded.
        QFilter dateQFilter = new QFilter("bsed", ">=", disableDate).or(currentDateQFilter);
        // Only to-be-effective, effecting and invalided versions count. Together with the enable
        // and iscurrentversion filters, the query keeps enabled versions that are not current.
        QFilter dataStatusQFilter = new QFilter("datastatus", "in",
                Stream.of(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toSet()));
        DynamicObjectCollection personalVersionCol = serviceHelper.queryOriginalCollection("boid", new QFilter[]{
                idQFilter, dateQFilter, dataStatusQFilter, versionQFilter, enableQFilter
        });
        // A set gives fast membership checks and merges boids that have several matching versions.
        Set<Long> personalDataIds = personalVersionCol.stream().map(data -> data.getLong("boid")).collect(Collectors.toSet());
        // removeIf changes the list returned by the repository and returns that same list, keeping
        // the order of its remaining boids.
        personalBoIdSet.removeIf(next -> !personalDataIds.contains(next));
        return personalBoIdSet;
    }
}
