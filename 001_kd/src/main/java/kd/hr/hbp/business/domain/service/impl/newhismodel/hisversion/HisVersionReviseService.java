/*
 * Revises versions of history-model entities and reports their revision history. reviseVersionApi
 * validates the submitted rows and then calls reviseVersion. reviseVersion loads each row's stored
 * version, saves a copy of it as a new REVISED snapshot under a fresh id, adjusts the
 * effective-date fields on the submitted rows, optionally recalculates personal data, and copies
 * qualifying rows onto their target versions; attachments are keyed by the id of the row they
 * belong to. getReviseRecord and isExistReviseRecord look up the REVISED snapshots whose sourcevid
 * points at a version. For linear time-sequence entities they also walk that version's
 * history-event rows across its business events to find effective-date changes. One shared
 * instance is reached through getInstance.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisReviseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisReviseValidateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisNonPersonalDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.EventGroupService;
import kd.hr.hbp.business.domain.service.newhismodel.hisversion.IHisVersionReviseService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 历史事务模型版本修订接口实现类
 */
public class HisVersionReviseService implements IHisVersionReviseService {

    public final static String ATTACHEMENT_INFO = "revise_attachmentInfo";
    public final static String PERSIONAL_ATTACHEMENT_INFO = "revise_persional_attachmentInfo";
    private static final String BUSIEVENT = "busievent";
    private static final String BSED = "bsed";
    private static final String BSLED = "bsled";
    private static final String VID = "vid";

    /**
     * Lazily created shared instance. It is volatile so the double-checked locking in getInstance
     * never hands another thread a partly constructed object.
     */
    private volatile static HisVersionReviseService hisVersionReviseService = null;

    /**
     * Checks once without the lock for the common path, then again inside the class lock, so two
     * threads racing on first use create only one instance.
     */
    public static HisVersionReviseService getInstance() {
        if (hisVersionReviseService == null) {
            synchronized (HisVersionReviseService.class) {
                if (hisVersionReviseService == null) {
                    hisVersionReviseService = new HisVersionReviseService();
                }
            }
        }
        return hisVersionReviseService;
    }


    public HrApiResponse<HisVersionReviseResultBo> reviseVersionApi(HisVersionReviseParamBo paramBo) {
        // Rejects a null parameter, a null row array or an empty array (length 0 fails the >= 1
        // test) with a FAIL response before any validation service is called.
        if (paramBo == null || paramBo.getReviseDys() == null || !(paramBo.getReviseDys().length >= 1)) {
            HrApiResponse<HisVersionReviseResultBo> apiResponse = new HrApiResponse<>();
            apiResponse.setErrorMessage(ResManager.loadKDString("参数不允许为空。", "HisReviseValidateService_1", "hrmp-hbp-business"));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }

        DynamicObject[] reviseDys = paramBo.getReviseDys();
        // The validation response is reused as the result. On success its data object later
        // receives the return data, so this code assumes saveValidate fills getData() whenever it
        // reports success.
        HrApiResponse<HisVersionReviseResultBo> response = HisReviseValidateService.getInstance().saveValidate(reviseDys);

        if (!response.isSuccess()) {
            return response;
        }

        // Performs the actual revision. A null result leaves the validated response without return
        // data.
        HisVersionReviseReturnDataBo hisVersionReviseReturnDataBo = reviseVersion(paramBo);
        if (hisVersionReviseReturnDataBo == null) {
            return response;
        }

        Map<Long, List<HisAttachmentBo>> attachmentMap = hisVersionReviseReturnDataBo.getAttachmentMap();
        Map<Long, List<HisAttachmentBo>> hisAttachmentBos = paramBo.getMapHisAttachmentBos();
        // Merges the attachment maps, which are keyed by version id. The caller's uploaded
        // attachments are put over the ones built during revision, so for a key present in both
        // maps the caller's list wins. If either map is null, the other is used as is.
        if (attachmentMap != null) {
            if (hisAttachmentBos != null) {
                attachmentMap.putAll(hisAttachmentBos);
            }
            hisVersionReviseReturnDataBo.setAttachmentMap(attachmentMap);
        } else if (hisAttachmentBos != null) {
            hisVersionReviseReturnDataBo.setAttachmentMap(hisAttachmentBos);
        }

        // Capacity guess of three entries per submitted row; the list grows if more are needed.
        ArrayList<DynamicObject> returnDataList = new ArrayList<>(reviseDys.length * 3);

        // The final return order is the rows built by reviseVersion (new REVISED snapshots, then
        // the updated targets), followed by the submitted rows themselves.
        DynamicObject[] returnData = hisVersionReviseReturnDataBo.getReturnData();
        if (returnData != null) {
            returnDataList.addAll(Arrays.stream(returnData).collect(Collectors.toList()));
        }
        returnDataList.addAll(Arrays.stream(reviseDys).collect(Collectors.toList()));
        hisVersionReviseReturnDataBo.setReturnData(returnDataList.toArray(new DynamicObject[0]));

        response.getData().setReturnDataBo(hisVersionReviseReturnDataBo);

        return response;
    }

    @Override
    public HisVersionReviseReturnDataBo reviseVersion(HisVersionReviseParamBo paramBo) {
        String entityNumber = paramBo.getEntityNumber();
        DynamicObject[] reviseDys = paramBo.getReviseDys();
        boolean isPersonalDataSyn = paramBo.isPersonalDataSyn();
        Map<Long, List<HisAttachmentBo>> uploadAttachmentBos = paramBo.getMapHisAttachmentBos();
        Map<Long, List<HisAttachmentBo>> preAttachmentBos = paramBo.getPreHisAttachmentBos();
        // inhRelation selects the template behaviour. Linear time-sequence entities get
        // date-status recalculation and firstbsed handling. Non-linear ones get only the
        // personal-data recalculation.
        String inhRelation = HisCommonService.getInstance().entityInhRelation(entityNumber);
        boolean isCtrlBaseData = HisReviseValidateService.getInstance().isCtrlBaseData(entityNumber);
        // A row flagged as the current version stands in for the version it mirrors, so
        // sourceIdMap maps each such row's id to its sourcevid. Collectors.toMap throws
        // IllegalStateException if two current rows share an id.
        List<DynamicObject> currentDataList = Arrays.stream(reviseDys).filter(dy -> dy.getBoolean("iscurrentversion")).collect(Collectors.toList());
        Map<Long, Long> sourceIdMap = currentDataList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("sourcevid")));

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // The id set gathers the submitted ids, the sourcevids of current rows and the boids. The
        // query ORs that set with every current version of the same boids, so one load yields both
        // the stored versions and each business object's current version.
        Set<Long> ids = Arrays.stream(reviseDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Set<Long> boids = Arrays.stream(reviseDys).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        ids.addAll(sourceIdMap.values());
        ids.addAll(boids);
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter qFilter = new QFilter("boid", "in", boids).and("iscurrentversion", "=", true);
        DynamicObject[] dys = helper.loadDynamicObjectArray(idFilter.or(qFilter).toArray());

        // idMap indexes every loaded row by id. boidMap keeps only current-version rows, keyed by
        // boid, so it needs at most one current version per boid; otherwise toMap throws.
        Map<Long, DynamicObject> idMap = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        Map<Long, DynamicObject> boidMap = Arrays.stream(dys).filter(dy -> dy.getBoolean("iscurrentversion")).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));

        List<DynamicObject> reviseVersionDys = new ArrayList<>(dys.length);
        Map<Long, List<HisAttachmentBo>> saveAttachmentMap = new HashMap<>(8);

        // Allocates one id per submitted row. masterIds[i] becomes the id of the REVISED snapshot
        // built from row i, and the same id keys that snapshot's copied attachments.
        long[] masterIds = ORM.create().genLongIds(entityNumber, reviseDys.length);

        for (int i = 0; i < reviseDys.length; i++) {
            long id = reviseDys[i].getLong("id");

            // For a current-version row, the stored version to snapshot is the one it mirrors. For
            // example, a current row with id 10 and sourcevid 7 snapshots version 7.
            if (reviseDys[i].getBoolean("iscurrentversion")) {
                id = sourceIdMap.get(id);
            }

            // The resolved id must be among the loaded rows; the builders below read fields of
            // versionDy directly.
            DynamicObject versionDy = idMap.get(id);

            // The submitted row is adjusted first, but the snapshot is copied from the stored
            // versionDy, not from the submitted row. The REVISED record therefore keeps the data
            // as it was before this revision.
            buildReviseDys(inhRelation, versionDy, reviseDys[i], paramBo.isPersonalDataSyn());

            long masterId = masterIds[i];
            buildReviseVersion(helper, versionDy, reviseVersionDys, masterId, isPersonalDataSyn, isCtrlBaseData);

            // Snapshot attachments are copied only when the caller supplies the previous
            // attachments, and the copy is keyed by the snapshot id.
            if (preAttachmentBos != null) {
                buildReviseVersionAttachment(id, entityNumber, masterId, saveAttachmentMap, preAttachmentBos);
            }
        }

        // Personal data is recalculated only after every submitted row has had its date status
        // adjusted, with the rows grouped by boid. Linear entities flag the calculation as coming
        // from a revision; non-linear ones do not.
        if (inhRelation.equals(EnumEntityTpl.LINETIMESEQ_TPL.getNumber()) && paramBo.isPersonalDataSyn()) {
            HisCalcPersonalDataBo hisCalcPersonalDataBo = new HisCalcPersonalDataBo(helper, entityNumber, null, HisCommonService.getInstance().groupByBoIdDyMap(reviseDys));
            hisCalcPersonalDataBo.setOriginRevise(true);
            HisPersonalDataService.getInstance().batchCalcPersonalData(hisCalcPersonalDataBo);
        } else if (inhRelation.equals(EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber()) && paramBo.isPersonalDataSyn()) {
            HisCalcPersonalDataBo hisCalcPersonalDataBo = new HisCalcPersonalDataBo(helper, entityNumber, null, HisCommonService.getInstance().groupByBoIdDyMap(reviseDys));
            HisNonPersonalDataService.getInstance().batchCalcPersonalData(hisCalcPersonalDataBo);
        }

        // Selection runs on the datastatus values that buildReviseDys may have rewritten above.
        List<DynamicObject> toWriteBackDys = screenToWriteBackDys(reviseDys, boidMap);

        List<DynamicObject> writeBackDys = new ArrayList<>(toWriteBackDys.size());
        // These fields are never copied from a submitted row onto its target. firstbsed is listed
        // so the value set by setFirstBsed survives the copy. Entity-configured fields are added
        // to the same set inside the loop.
        Set<String> ignoreKeys = Stream.of("id", "iscurrentversion", "sourcevid", "hisversion", "masterid", "creator", "createtime", "versionsource", "firstbsed").collect(Collectors.toSet());
        for (DynamicObject dy : toWriteBackDys) {
            long id = dy.getLong("id");
            DynamicObject currentVersionDy = boidMap.get(dy.getLong("boid"));

            DynamicObject writeDy;
            // Target choice: a current row, or a row that its boid's current version does not
            // mirror, is written onto the version named by its own sourcevid. A non-current row
            // that is the mirrored version is written straight onto the current version. For
            // example, if current version 10 mirrors 7, a submitted row 7 is copied onto row 10.
            if (dy.getBoolean("iscurrentversion") || currentVersionDy.getLong("sourcevid") != id) {
                writeDy = idMap.get(dy.getLong("sourcevid"));
            } else {
                writeDy = currentVersionDy;
            }

            // A target that is not among the loaded rows is skipped, so that submitted row gets
            // neither a copy nor an attachment entry.
            if (writeDy != null) {
                // Runs before the copy because it compares the target's stored bsed with the
                // submitted one.
                setFirstBsed(dy, writeDy, inhRelation);
                // 设置该实体忽略修订字段
                setIgnoreField(entityNumber, ignoreKeys);
                // Copies the submitted values onto the loaded target, leaving the ignored fields
                // as they were. The ignore set is shared across iterations, and setIgnoreField
                // adds to it on each pass.
                HRDynamicObjectUtils.copy(dy, writeDy, ignoreKeys, true);
                writeBackDys.add(writeDy);

                // Attachments are re-keyed from the submitted row's id to the target's id.
                buildWriteBackAttachment(id, writeDy.getLong("id"), uploadAttachmentBos, saveAttachmentMap, entityNumber);
            }
        }

        // The returned array lists the new snapshots first and the updated targets after them.
        reviseVersionDys.addAll(writeBackDys);

        HisVersionReviseReturnDataBo returnDataBo = new HisVersionReviseReturnDataBo();
        returnDataBo.setAttachmentMap(saveAttachmentMap);
        returnDataBo.setEntityNumber(entityNumber);
        returnDataBo.setReturnData(reviseVersionDys.toArray(new DynamicObject[0]));

        return returnDataBo;
    }

    /**
     * 设置修订忽略字段
     *
     * @param entityNumber 实体编码
     * @param ignoreKeys   要忽略的字段
     */
    private void setIgnoreField(String entityNumber, Set<String> ignoreKeys) {

        // Asks the hrcs HRMP service for the entity's history-event settings. A null map or an
        // empty ignorefield leaves the set unchanged.
        Map<String, String> hisEntityEventMap = (Map<String, String>) HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSHismodelService", "getHisEntityEventBo", entityNumber);

        if (hisEntityEventMap == null) {
            return;
        }

        String ignorefield = hisEntityEventMap.get("ignorefield");
        if (HRStringUtils.isEmpty(ignorefield)) {
            return;
        }

        // ignorefield is comma-separated. Empty pieces are dropped but spaces are kept, so "a,,b"
        // adds a and b, while "a, b" adds a and " b".
        String[] fields = ignorefield.split(",");
        for (String field : fields) {
            if (HRStringUtils.isNotEmpty(field)) {
                ignoreKeys.add(field);
            }
        }
    }

    /**
     * Only for linear time-sequence entities: when the submitted bsed differs from the target's
     * stored bsed, the target's firstbsed takes the submitted date. Both bsed values must be
     * non-null, since getTime is called on each.
     */
    private void setFirstBsed(DynamicObject dynamicObject, DynamicObject writeDy, String inhRelation) {
        if (!inhRelation.equals(EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
            return;
        }

        if (dynamicObject.getDate(BSED).getTime() != writeDy.getDate(BSED).getTime()) {
            writeDy.set("firstbsed", dynamicObject.getDate(BSED));
        }
    }

    /**
     * 修订版本数据
     *
     * @param helper                 数据操作
     * @param versionDy              需要修订的版本
     * @param reviseVersionDys       需要修订生成的版本数据，需要汇总
     * @param masterId               版本主键id
     * @param isPersonalDataSyn      修订版本时是否进行个人数据同步
     * @param isCtrlBaseData         是否控制主数据
     */
    private void buildReviseVersion(HRBaseServiceHelper helper, DynamicObject versionDy, List<DynamicObject> reviseVersionDys, long masterId,
                                    boolean isPersonalDataSyn, boolean isCtrlBaseData) {
        // Bookkeeping fields are excluded so the snapshot gets its own id, status, source link and
        // version flags instead of the original's.
        Set<String> ignoreKeys = Stream.of("id", "iscurrentversion", "sourcevid", "datastatus", "creator", "createtime", "modifier", "modifytime", "masterid", "hisversion", "versionsource", "ismodify").collect(Collectors.toSet());
        DynamicObject newVersionDy = helper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(versionDy, newVersionDy, ignoreKeys, true);
        // Marking the copy REVISED and pointing its sourcevid at the original is what
        // getReviseRecord and isExistReviseRecord later query on.
        newVersionDy.set("datastatus", EnumHisDataVersionStatus.REVISED.getStatus());
        newVersionDy.set("sourcevid", versionDy.getLong("id"));
        // A snapshot is never a current version; the flag is set with the string "0".
        newVersionDy.set("iscurrentversion", "0");
        newVersionDy.set("id", masterId);
        // masterid is set only when the entity type defines that property, and it takes the same
        // fresh id.
        if (versionDy.getDataEntityType().getProperties().containsKey("masterid")) {
            newVersionDy.set("masterid", masterId);
        }

        if (isCtrlBaseData) {
            // For base-data-controlled entities, versionsource records the path: "1" with
            // personal-data sync, "2" without it. getReviseRecord labels "2" as a sync and any
            // other value as a revision.
            newVersionDy.set("versionsource", isPersonalDataSyn ? "1" : "2");
        }

        reviseVersionDys.add(newVersionDy);
    }

    @ExcludeFromJacocoGeneratedReport
    private void buildReviseDys(String inhRelation, DynamicObject versionDy, DynamicObject reviseDyn, boolean isPersonalDataSyn) {
        // Only linear time-sequence entities with personal-data sync have the submitted row
        // adjusted, and only when its bsed moved. Both rows must carry a bsed.
        if (inhRelation.equals(EnumEntityTpl.LINETIMESEQ_TPL.getNumber()) && isPersonalDataSyn) {
            if (versionDy.getDate(BSED).getTime() == reviseDyn.getDate(BSED).getTime()) {
                //生效日期未变动，直接return
                return;
            }
            Date versionEffStartDate = versionDy.getDate("bsed");
            Date versionEffEndDate = versionDy.getDate("bsled");
            Date curEffStartDate = reviseDyn.getDate("bsed");
            Date curEffEndDate = reviseDyn.getDate("bsled");
            // Each status is derived from the row's own bsed/bsled pair, so the stored version and
            // the submitted row can be compared.
            String curDataStatus = HisEffDateCommonService.getInstance().calcDataStatus(curEffStartDate, curEffEndDate);
            String versionDataStatus = HisEffDateCommonService.getInstance().calcDataStatus(versionEffStartDate, versionEffEndDate);
            // The submitted row's datastatus and firstbsed follow its new start date.
            reviseDyn.set("datastatus", curDataStatus);
            reviseDyn.set("firstbsed", curEffStartDate);
            // bred is touched only on these two status transitions; any other pair of statuses
            // leaves it as submitted.
            if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(versionDataStatus) &&
                    EnumHisDataVersionStatus.EFFECTING.getStatus().equals(curDataStatus)) {
                // 修订前未生效，修订后生效，更新bred=现在时间
                Date dateNow = new Date();
                reviseDyn.set("bred", dateNow);
            }
            if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(versionDataStatus) &&
                    EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(curDataStatus)) {
                //修订前生效，修订后未生效，置空bred
                reviseDyn.set("bred", null);
            }
        }
    }

    /**
     * 筛选需要回写的版本数据
     *
     * @param reviseDys 修订数据
     * @param boidMap   boid对应的版本数据
     * @return 需要回写的修订数据
     */
    private List<DynamicObject> screenToWriteBackDys(DynamicObject[] reviseDys, Map<Long, DynamicObject> boidMap) {
        List<DynamicObject> toWriteBackDys = new ArrayList<>(reviseDys.length);

        for (DynamicObject dy : reviseDys) {
            // Effecting rows are always written back. To-be-effect rows are written back only when
            // they are current or when they are the version their boid's current version mirrors.
            // Rows in any other status are not written back.
            if (dy.getString("datastatus").equals(EnumHisDataVersionStatus.EFFECTING.getStatus())) {
                toWriteBackDys.add(dy);
            } else if (dy.getString("datastatus").equals(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus())) {
                if (dy.getBoolean("iscurrentversion")) {
                    toWriteBackDys.add(dy);
                } else {
                    // A non-current to-be-effect row needs its boid to have a loaded current
                    // version.
                    long sourceVid = boidMap.get(dy.getLong("boid")).getLong("sourcevid");
                    if (sourceVid == dy.getLong("id")) {
                        toWriteBackDys.add(dy);
                    }
                }
            }
        }

        return toWriteBackDys;
    }

    private void buildWriteBackAttachment(long id, long writeBackId, Map<Long, List<HisAttachmentBo>> uploadAttachmentBos, Map<Long, List<HisAttachmentBo>> saveAttachmentMap, String entityNumber) {
        // Every call leaves an entry for writeBackId: copied uploads when the submitted row's id
        // has some, otherwise an empty list.
        if (MapUtils.isNotEmpty(uploadAttachmentBos) && uploadAttachmentBos.containsKey(id)) {
            List<HisAttachmentBo> boList = uploadAttachmentBos.get(id);
            List<HisAttachmentBo> hisAttachmentBos = HisAttachmentService.copyAttachments(writeBackId, entityNumber, boList, true);
            saveAttachmentMap.put(writeBackId, hisAttachmentBos);
        } else {
            saveAttachmentMap.put(writeBackId, new ArrayList<>());
        }
    }

    private void buildReviseVersionAttachment(long id, String entityNumber, long copyPkId,
                                              Map<Long, List<HisAttachmentBo>> saveAttachmentMap,
                                              Map<Long, List<HisAttachmentBo>> preAttachmentBos) {
        List<HisAttachmentBo> hisAttachmentBos = null;
        // A version with no previous attachments passes null to copyAttachments; the snapshot id
        // still gets whatever list that call returns.
        if (preAttachmentBos.containsKey(id)) {
            hisAttachmentBos = preAttachmentBos.get(id);
        }

        List<HisAttachmentBo> copyAttachBos = HisAttachmentService.copyAttachments(copyPkId, entityNumber, hisAttachmentBos, true);
        saveAttachmentMap.put(copyPkId, copyAttachBos);
    }


    public HrApiResponse<List<HisReviseRecordReturnParamBo>> getReviseRecord(HisReviseRecordParamBo hisVersionReviseParamBo) {
        HrApiResponse<List<HisReviseRecordReturnParamBo>> apiResponse = new HrApiResponse<>();
        // Each check returns a FAIL response at the first problem found. The order is: null
        // parameter, empty entity number, null or zero boId, empty versionIds, then any null or
        // zero id in the list.
        if (hisVersionReviseParamBo == null) {
            apiResponse.setErrorMessage(ResManager.loadKDString("参数不允许为空。", "HisVersionReviseService_1", "hrmp-hbp-business"));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }
        String entityNumber = hisVersionReviseParamBo.getEntityNumber();
        if (HRStringUtils.isEmpty(entityNumber)) {
            apiResponse.setErrorMessage(ResManager.loadKDString("参数'entityNumber'不允许为空。", "HisVersionReviseService_2", "hrmp-hbp-business"));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }

        Long boId = hisVersionReviseParamBo.getBoId();
        if (boId == null || boId == 0) {
            apiResponse.setErrorMessage(ResManager.loadKDString("参数'boId'不允许为空。", "HisVersionReviseService_3", "hrmp-hbp-business"));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }
        List<Long> versionIds = hisVersionReviseParamBo.getVersionIds();
        if(CollectionUtils.isEmpty(versionIds)) {
            apiResponse.setErrorMessage(ResManager.loadKDString("参数'versionIds'不允许为空。", "HisVersionReviseService_4", "hrmp-hbp-business"));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }
        for(Long versionId : versionIds) {
            if(versionId == null || versionId == 0) {
                apiResponse.setErrorMessage(ResManager.loadKDString("参数'versionId'不允许为空。", "HisVersionReviseService_5", "hrmp-hbp-business"));
                apiResponse.setSuccess(false);
                apiResponse.setCode(EnumResponseCode.FAIL.getCode());
                return apiResponse;
            }
        }
        List<HisReviseRecordReturnParamBo> hisReviseRecordReturnParamBoList = Lists.newArrayListWithExpectedSize(10);
        // Builds one record per version id, in the given order. An empty record string is left out
        // without any error for that version.
        for(Long versionId : versionIds) {
            HisReviseRecordReturnParamBo hisReviseRecordReturnParamBo = new HisReviseRecordReturnParamBo();
            String record = getReviseRecord(entityNumber, boId, String.valueOf(versionId));
            if(StringUtils.isEmpty(record)) {
                continue;
            }
            hisReviseRecordReturnParamBo.setVersionId(versionId);
            hisReviseRecordReturnParamBo.setReviseRecord(record);
            hisReviseRecordReturnParamBoList.add(hisReviseRecordReturnParamBo);
        }
        apiResponse.setData(hisReviseRecordReturnParamBoList);
        return apiResponse;
    }

    @Override
    public String getReviseRecord(String entity, Long boid, String pkId) {
        List<HisReviseBo> result = new ArrayList<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        // pkId must parse as a long, or Long.parseLong throws NumberFormatException. The snapshots
        // are the REVISED rows whose sourcevid is this version.
        QFilter qFilter = new QFilter("sourcevid", "=", Long.parseLong(pkId))
                .and("datastatus", "=", EnumHisDataVersionStatus.REVISED.getStatus());
        boolean isCtrlBaseData = HisReviseValidateService.getInstance().isCtrlBaseData(entity);
        // versionsource is read only for base-data-controlled entities, which matches the field
        // buildReviseVersion sets for them.
        String selectFields = isCtrlBaseData ? "id,modifytime,modifier,hisversion,versionsource" : "id,modifytime,modifier,hisversion";
        DynamicObject[] dys = helper.queryOriginalArray(selectFields, qFilter.toArray());
        for (DynamicObject dy : dys) {
            if (HRObjectUtils.isEmpty(dy)) {
                continue;
            }
            HisReviseBo bo = new HisReviseBo();
            // The user name and avatar are looked up per snapshot from its modifier, with one
            // service call each.
            Map<Long, String> userMap = HisReviseValidateService.getInstance().
                    getUserAvatarPath(Stream.of(dy.getLong("modifier")).collect(Collectors.toList()));
            bo.setName(HisReviseValidateService.getInstance().getNameByUserId(dy.getLong("modifier")));
            bo.setAvatar(userMap.get(dy.getLong("modifier")));
            if (isCtrlBaseData) {
                bo.setOperateType(dy.getString("versionsource").equals("2") ? HisReviseBo.getSync_str() : HisReviseBo.getRevise_str());
            } else {
                bo.setOperateType(HisReviseBo.getRevise_str());
            }
            bo.setOperateTime(dy.getDate("modifytime"));
            bo.setLogId(dy.getLong("id"));
            bo.setEntity(entity);
            bo.setCurrentVersion(dy.getString("hisversion"));
            result.add(bo);
        }
        String inhRelation = HisCommonService.getInstance().entityInhRelation(entity);
        // Linear time-sequence entities also get effective-date change records built from the
        // history-event table.
        if (inhRelation.equals(EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
            getVersionRecord(entity, boid, helper, result, pkId);
        }
        // Sorts newest first by operate time, with snapshot records and event records sorted
        // together.
        result.sort(Comparator.comparing(HisReviseBo::getOperateTime).reversed());
        Map<String, List<HisReviseBo>> map = new HashMap<>();
        // The JSON result has a single key, hisModel, holding the list.
        map.put("hisModel", result);
        return JSONObject.toJSONString(map);
    }

    @Override
    public boolean isExistReviseRecord(String entity, String pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        QFilter qFilter = new QFilter("sourcevid", "=", Long.parseLong(pkId))
                .and("datastatus", "=", EnumHisDataVersionStatus.REVISED.getStatus());
        // A stored REVISED snapshot is enough for a true result.
        boolean exists = helper.isExists(qFilter);

        if (exists) {
            return true;
        }

        // 历史事务记录最后一条修订日志和修订版本的记录一致，需要验证修订版本的数据在hisevent表中是否有记录
        String inhRelation = HisCommonService.getInstance().entityInhRelation(entity);
        if (inhRelation.equals(EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
            // Event-group resolution matches getVersionRecord: the first map value supplies the
            // history-event entity number; otherwise it stays empty.
            Map<String, DynamicObject> eventGroup = getEventGroup(entity);
            String hisEventEntity = "";
            if (!MapUtils.isEmpty(eventGroup)) {
                DynamicObject next = eventGroup.values().iterator().next();
                DynamicObject hisEventEntityDy = next.getDynamicObject("hisevententity");
                if (!ObjectUtils.isEmpty(hisEventEntityDy)) {
                    hisEventEntity = hisEventEntityDy.getString("number");
                }
            }

            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            // currentDy is the version itself. Its datastatus is compared below with the last
            // event's prestatus.
            DynamicObject currentDy = helper.queryOriginalOne(
                    "id,bsed,bsled,hisversion,iscurrentversion,sourcevid,datastatus", idFilter.toArray());

            String selectFields = "vid,createtime,prestatus,prebsed,prebsled,busievent,creator";
            HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(hisEventEntity);
            QFilter vidFilter = new QFilter("vid", "=", Long.parseLong(pkId));

            // Oldest first, so the distinct business-event list below keeps the order in which
            // this version's events were created.
            DynamicObject[] hisEventDys = hisEventHelper.queryOriginalArray(selectFields, vidFilter.toArray(), "createtime asc");

            // No history rows for this version means there is no event-based revision.
            if (hisEventDys.length < 1) {
                return false;
            }

            Map<Long, List<DynamicObject>> groupMap = new HashMap<>(hisEventDys.length);

            // 根据事件范围分组ids
            List<Long> busiEventIds = Arrays.stream(hisEventDys).map(dy -> dy.getLong("busievent")).distinct().collect(Collectors.toList());
            QFilter busiEventIdQFilter = new QFilter("busievent", "in", busiEventIds);
            // Loads every row of those business events, for all versions, and groups them by
            // business event.
            DynamicObject[] hisEventGroupDys = hisEventHelper.queryOriginalArray(selectFields,
                    busiEventIdQFilter.toArray());
            for (DynamicObject dy : hisEventGroupDys) {
                groupMap.computeIfAbsent(dy.getLong("busievent"), key -> new ArrayList<>()).add(dy);
            }

            // Applies the prestatus test that calculationEvent uses. This version's row in an
            // event needs both prebsed and prebsled, and its prestatus must equal the prestatus of
            // its row in the next event, or for the last event the version's own datastatus. With
            // three events, i = 0 and 1 compare with the next event and i = 2 compares with
            // currentDy.
            for (int i = 0; i < busiEventIds.size(); i++) {
                // 同一个事件范围内结合vid筛选出当前版本的数据
                List<DynamicObject> list = groupMap.get(busiEventIds.get(i));
                List<DynamicObject> collect = list.stream().filter(e -> e.getLong(VID) == Long.parseLong(pkId)).collect(Collectors.toList());
                if (collect.size() == 0) {
                    continue;
                }
                DynamicObject dy = collect.get(0);
                String preStatus = dy.getString("prestatus");
                if (dy.getDate("prebsed") == null || dy.getDate("prebsled") == null) {
                    continue;
                }
                if (i == busiEventIds.size() - 1) {
                    if (preStatus.equals(currentDy.getString("datastatus"))) {
                        return true;
                    }
                } else {
                    // 查询当前事件的后一个事件
                    List<DynamicObject> nextList = groupMap.get(busiEventIds.get(i + 1));
                    Optional<DynamicObject> firstDy = nextList.stream().filter(e -> e.getLong(VID) == Long.parseLong(pkId)).findFirst();
                    if (firstDy.isPresent()) {
                        DynamicObject nextDy = firstDy.get();
                        if (preStatus.equals(nextDy.getString("prestatus"))) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private void getVersionRecord(String entity, Long boid, HRBaseServiceHelper helper, List<HisReviseBo> result, String pkId) {
        // Reads all versions of the business object so calculationVersion can search history
        // events for any of them. A pkId that is not among them yields no records.
        QFilter qFilter = new QFilter("boid", "=", boid);
        DynamicObject[] allDys = helper.queryOriginalArray(
                "id,bsed,bsled,hisversion,iscurrentversion,sourcevid,datastatus", qFilter.toArray());
        List<Long> ids = Arrays.stream(allDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> pkIdList = Arrays.stream(allDys).filter(dy -> dy.getLong("id") == Long.parseLong(pkId)).collect(Collectors.toList());
        if (pkIdList.size() < 1) {
            return;
        }
        DynamicObject currentDy = pkIdList.get(0);
        String hisEventEntity = "";
        String eventEntity = "";
        String busEventEntity = "";
        Map<String, DynamicObject> eventGroup = getEventGroup(entity);
        // Only the first entry of the event-group map is used, and each entity number stays empty
        // when its reference is missing.
        if (!MapUtils.isEmpty(eventGroup)) {
            DynamicObject next = eventGroup.values().iterator().next();
            DynamicObject hisEventEntityDy = next.getDynamicObject("hisevententity");
            if (!ObjectUtils.isEmpty(hisEventEntityDy)) {
                hisEventEntity = hisEventEntityDy.getString("number");
            }
            DynamicObject eventEntityDy = next.getDynamicObject("evententity");
            if (!ObjectUtils.isEmpty(eventEntityDy)) {
                eventEntity = eventEntityDy.getString("number");
            }
            DynamicObject busEventEntityDy = next.getDynamicObject("busevententity");
            if (!ObjectUtils.isEmpty(busEventEntityDy)) {
                busEventEntity = busEventEntityDy.getString("number");
            }
        }
        calculationVersion(hisEventEntity, eventEntity, busEventEntity, ids, entity, result, currentDy, allDys, pkId);
    }

    @ExcludeFromJacocoGeneratedReport
    private void calculationVersion(String hisEventEntity, String eventEntity, String busEventEntity, List<Long> ids, String entity, List<HisReviseBo> result, DynamicObject currentDy, DynamicObject[] allDys, String pkId) {
        String selectFields = "vid,createtime,prestatus,prebsed,prebsled,busievent,creator";
        HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(hisEventEntity);
        QFilter vidFilter = new QFilter("vid", "in", ids);
        // Loads history rows for every version of the business object, oldest first.
        DynamicObject[] hisEventDys = hisEventHelper.queryOriginalArray(selectFields, vidFilter.toArray(), "createtime asc");

        if (hisEventDys.length < 1) {
            return;
        }

        Map<Long, List<DynamicObject>> groupMap = new HashMap<>(hisEventDys.length);
        // 根据事件范围分组ids
        List<Long> busiEventIdList = Arrays.stream(hisEventDys).filter(e -> e.getLong(VID) == Long.parseLong(pkId)).map(dy -> dy.getLong("busievent")).distinct().collect(Collectors.toList());
        QFilter busiEventIdQFilter = new QFilter("busievent", "in", busiEventIdList);
        // Then loads every row in those events, for any version, grouped by business-event id, so
        // calculationEvent can see sibling versions and the next event.
        DynamicObject[] hisEventGroupDys = hisEventHelper.queryOriginalArray(selectFields,
                busiEventIdQFilter.toArray());
        for (DynamicObject dy : hisEventGroupDys) {
            groupMap.computeIfAbsent(dy.getLong("busievent"), key -> new ArrayList<>()).add(dy);
        }

        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(busEventEntity);
        // Business events touched by any version of the object are resolved to their events, whose
        // eventtype later labels each record. If no business-event or event rows are found, no
        // records are added.
        List<Long> busiEventIds = Arrays.stream(hisEventDys).map(dy -> dy.getLong("busievent")).distinct().collect(Collectors.toList());
        QFilter busiEventFilter = new QFilter("id", "in", busiEventIds);
        DynamicObject[] busiEventDys = busiEventHelper.queryOriginalArray("id,event", busiEventFilter.toArray());

        if (busiEventDys == null || busiEventDys.length == 0) {
            return;
        }
        Set<Long> eventIds = Arrays.stream(busiEventDys).map(dy -> dy.getLong("event")).collect(Collectors.toSet());
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventEntity);
        QFilter eventFilter = new QFilter("id", "in", eventIds);
        DynamicObject[] eventDys = eventHelper.queryOriginalArray("id,eventtype", eventFilter.toArray());
        if (eventDys == null || eventDys.length == 0) {
            return;
        }
        calculationEvent(busiEventIdList, groupMap, pkId, entity, currentDy, allDys, busiEventDys, eventDys, result);
    }

    @ExcludeFromJacocoGeneratedReport
    private void calculationEvent(List<Long> busiEventIdList, Map<Long, List<DynamicObject>> groupMap, String pkId, String entity, DynamicObject currentDy, DynamicObject[] allDys, DynamicObject[] busiEventDys, DynamicObject[] eventDys, List<HisReviseBo> result) {
        // Walks this version's business events in creation order and adds one record for each
        // event that shows a date change.
        for (int i = 0; i < busiEventIdList.size(); i++) {
            List<DynamicObject> list = groupMap.get(busiEventIdList.get(i));
            List<DynamicObject> collect = list.stream().filter(e -> e.getLong(VID) == Long.parseLong(pkId)).collect(Collectors.toList());
            if (collect.size() == 0) {
                continue;
            }
            DynamicObject dy = collect.get(0);
            String preStatus = dy.getString("prestatus");
            // An event row for this version without both previous dates is not a date change and
            // gives no record.
            if (dy.getDate("prebsed") == null || dy.getDate("prebsled") == null) {
                continue;
            }
            HisReviseBo bo = new HisReviseBo();
            bo.setEntity(entity);
            bo.setCurrentVersion(currentDy.getString("hisversion"));
            // The before dates are this version's previous dates within the event.
            bo.setBeforeBsed(dy.getDate("prebsed"));
            bo.setBeforeBsled(dy.getDate("prebsled"));
            // The after dates come from the next state. For the last event they are the version's
            // present bsed/bsled, used only if its datastatus equals this prestatus. Otherwise
            // they are this version's previous dates in the next event, used only if the prestatus
            // matches. A mismatch drops the record. When the next event has no row for this
            // version, the record is kept without after dates and its change text ends up empty.
            if (i == busiEventIdList.size() - 1) {
                if (!preStatus.equals(currentDy.getString("datastatus"))) {
                    continue;
                } else {
                    bo.setAfterBsed(currentDy.getDate("bsed"));
                    bo.setAfterBsled(currentDy.getDate("bsled"));
                }
            } else {
                // 查询当前事件的后一个事件
                List<DynamicObject> nextList = groupMap.get(busiEventIdList.get(i + 1));
                if (nextList == null) {
                    continue;
                }
                Optional<DynamicObject> firstDy = nextList.stream().filter(e -> e.getLong(VID) == Long.parseLong(pkId)).findFirst();
                if (firstDy.isPresent()) {
                    DynamicObject nextDy = firstDy.get();
                    if (!preStatus.equals(nextDy.getString("prestatus"))) {
                        continue;
                    } else {
                        bo.setAfterBsed(nextDy.getDate("prebsed"));
                        bo.setAfterBsled(nextDy.getDate("prebsled"));
                    }

                }
            }
            // Collects the other versions whose rows in this event lack prebsed or prebsled;
            // changeVersion then maps each one's hisversion to its id.
            List<Long> effectId = new ArrayList<>();
            Map<String, String> map = new HashMap<>(list.size());
            for (DynamicObject obj : list) {
                if (obj.getLong(VID) == Long.parseLong(pkId) || (obj.getDate("prebsed") != null
                        && obj.getDate("prebsled") != null)) {
                    continue;
                } else {
                    effectId.add(obj.getLong(VID));
                }
            }
            for (DynamicObject obj : allDys) {
                if (effectId.contains(obj.getLong("id"))) {
                    map.put(obj.getString("hisversion"), String.valueOf(obj.getLong("id")));
                }
            }
            bo.setChangeVersion(map);
            long busieventId = dy.getLong(BUSIEVENT);
            String eventType = getEventType(busiEventDys, eventDys, busieventId);
            // eventtype "2" labels the record as a cancel; any other value, including an empty one
            // when no match exists, labels it as new.
            bo.setOperateType(eventType.equals("2") ? HisReviseBo.getCancel_str() : HisReviseBo.getNew_str());
            // The time and user come from the history row's createtime and creator.
            bo.setOperateTime(dy.getDate("createtime"));
            bo.setName(HisReviseValidateService.getInstance().getNameByUserId(dy.getLong("creator")));
            Map<Long, String> userMap = HisReviseValidateService.getInstance().getUserAvatarPath(Stream.of(dy.getLong("creator")).collect(Collectors.toList()));
            bo.setAvatar(userMap.get(dy.getLong("creator")));
            setChangeContent(bo);
            result.add(bo);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void setChangeContent(HisReviseBo bo) {
        // Any missing version or date leaves the change text empty. Otherwise the localized
        // template receives the version and the before and after ranges, formatted as yyyy-MM-dd
        // by a formatter local to this call.
        String changeContent = "";
        Date beforeBsed = bo.getBeforeBsed();
        Date beforeBsled = bo.getBeforeBsled();
        Date afterBsed = bo.getAfterBsed();
        Date afterBsled = bo.getAfterBsled();
        String currentVersion = bo.getCurrentVersion();
        if (StringUtils.isEmpty(currentVersion) || beforeBsled == null || beforeBsed == null || afterBsled == null
                || afterBsed == null) {
            bo.setChangeContent(changeContent);
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        changeContent = String.format(ResManager.loadKDString("%1$s有效期由[%2$s~%3$s]变更为[%4$s~%5$s]", "ReviseOperateType_4", "hrmp-hbp-business"), currentVersion, sdf.format(beforeBsed), sdf.format(beforeBsled), sdf.format(afterBsed), sdf.format(afterBsled));
        bo.setChangeContent(changeContent);
    }

    @ExcludeFromJacocoGeneratedReport
    private String getEventType(DynamicObject[] busiEventDys, DynamicObject[] eventDys, long busieventId) {
        // Follows the business-event id to its event id, then to that event's eventtype. Returns
        // the first non-empty type found, or an empty string when nothing matches.
        String eventType = "";
        for (DynamicObject busiEventDy : busiEventDys) {
            if (busiEventDy.getLong("id") == busieventId) {
                for (DynamicObject eventDy : eventDys) {
                    if (eventDy.getLong("id") == busiEventDy.getLong("event")) {
                        eventType = eventDy.getString("eventtype");
                        if (!eventType.equals("")) {
                            return eventType;
                        }
                    }
                }
            }
        }
        return eventType;
    }

    private Map<String, DynamicObject> getEventGroup(String entity) {
        // Uses the entity's own event group if it has one; otherwise falls back to the default
        // group of the entity's app.
        List<String> list = Stream.of(entity).collect(Collectors.toList());
        Map<String, DynamicObject> eventGroupMap = EventGroupService.getInstance().getEntityToEventMap(list);
        if (MapUtils.isEmpty(eventGroupMap)) {
            Map<String, String> entityToAppMap = EventGroupService.getInstance().getEntityToAppMap(list);
            eventGroupMap = EventGroupService.getInstance().getAppDefaultEventMap(entityToAppMap);
        }
        return eventGroupMap;
    }
}
