/*
 * Operation plugin for history-versioned template records that sends each operation key to the
 * non-line-time service at each stage of the operation lifecycle. Before the transaction it
 * records import boids and syncs personalized data for save. Inside the transaction it handles
 * submit, delete, history delete, audit, confirm change, save, disable and enable, reloading full
 * rows for batch calls and gathering attachment info. After the transaction it uploads attachments
 * passed through the option variables "opHisAttachments" and "revise_attachmentInfo". On return it
 * adds the recorded boids to the success ids for override imports, so the option variables carry
 * state from one stage to the next.
 */
package kd.hr.hbp.opplugin.web.hismodel;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisNonLineTimeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisValidateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisNonLineTimeService;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisNonLineImportValidator;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisNonLineTimeTplValidator;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisReviseSaveValidator;

@ExcludeFromJacocoGeneratedReport
public class HisNonLineTimeTplOp extends AbstractOperationServicePlugIn implements HRBaseConstants,
        HisFieldNameConstants, HisSysConstants {

    /**
     * Obtained once per plugin instance from getInstance; the business handling in every stage
     * goes through this one service object.
     */
    private IHisNonLineTimeService hisNonLineTimeService = HisNonLineTimeService.getInstance();

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 导入时先执行导入校验
        if (getOption().containsVariable("importtype")) {
            HisNonLineImportValidator hisNonLineImportValidator = new HisNonLineImportValidator();
            hisNonLineImportValidator.setValidatePriority(ValidatePriority.First);
            args.addValidator(hisNonLineImportValidator);
        }
        args.addValidator(new HisNonLineTimeTplValidator());
        args.addValidator(new HisReviseSaveValidator());
    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 清空基类的属性集合，手动添加需要查询的字段
        args.getFieldKeys().clear();
        // The capacity is only a hint taken from the field count; the list still grows if there
        // are more properties than fields.
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(billEntityType.getFields().size());
        DataEntityPropertyCollection collection = billEntityType.getProperties();
        collection.forEach(entityProperty -> {
            String propertyName = entityProperty.getName();
            if (!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                fieldsNameList.add(propertyName);
            }
        });
        // 查询需要查询的字段
        args.getFieldKeys().addAll(fieldsNameList);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        if(getOption().containsVariable("importtype")){
            // 记录导入数据的boid，返回结果时还原PK
            List<Object> pks = Arrays.stream(args.getDataEntities()).map(data -> data.get("boid")).collect(Collectors.toList());
            getOption().setVariableValue("hisImportPKs", SerializationUtils.toJsonString(pks));
        }

        String operationKey = args.getOperationKey();
        switch (operationKey) {
            case "save":
                // 个性化数据同步
                String isPersonalizeDataParam = getOption().getVariableValue("isPersonalizeData", null);
                if(HRStringUtils.equals(isPersonalizeDataParam, "1")){
                    hisNonLineTimeService.handlePersonalSaveData(args.getDataEntities());
                }
                // 覆盖导入时处理个性化数据
                String importType = getOption().getVariableValue("importtype",null);
                // Both override import modes go through handlePersonalImportData; other import
                // types and ordinary saves skip it.
                if(HisModelImportUtil.isOverride(importType) || HisModelImportUtil.isOverrideNew(importType)){
                    handlePersonalImportData(args);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        // The default "false" means any call without this variable counts as a batch call, so
        // audit, confirm change, disable and enable all reload rows from the database.
        String fromFormEdit = getOption().getVariableValue("opFromFormEdit", "false");
        switch (operationKey) {
            case "submit":
                // Only the first entity's from-database flag is read, so the decision applies to
                // the whole batch, and the batch must hold at least one entity.
                if (dataEntities[0].getDataEntityState().getFromDatabase()) {
                    // 数据来自数据库时不处理
                    return;
                }
                hisNonLineTimeService.handleSubmitData(dataEntities);
                break;
            case "deletehis":
                hisNonLineTimeService.handleDeleteHisData(dataEntities);
                break;
            case "audit":
                // 非表单编辑发起时，重新加载完整数据
                if (HRStringUtils.equals(fromFormEdit, "false")) {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName());
                    // The reloaded rows carry every field; status is then forced to "C" on them,
                    // and setDataEntities makes the later stages, including saveRelDyAttachment's
                    // status check, see these rows.
                    dataEntities = HisCommonEntityRepository.byIdsAllFieldDys(helper, dataEntities);
                    Arrays.stream(dataEntities).forEach(dataEntity -> {
                        dataEntity.set("status", "C");
                    });
                    args.setDataEntities(dataEntities);
                }
                //批量修改附件处理
                HisAttachmentService.getAttachmentsInfo(dataEntities,operateOption);
                hisNonLineTimeService.handleAuditDatas(dataEntities);
                break;
            case "audithisconfirmchange":
                // 非表单编辑发起时，重新加载完整数据
                if (HRStringUtils.equals(fromFormEdit, "false")) {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName());
                    dataEntities = HisCommonEntityRepository.byIdsAllFieldDys(helper, dataEntities);
                    args.setDataEntities(dataEntities);
                }

                HisAttachmentService.getAttachmentsInfo(dataEntities,operateOption);
                // Confirm change passes null as the second argument, unlike the save path, which
                // may pass an import type.
                hisNonLineTimeService.handleConfirmChangeData(dataEntities, null);
                break;
            // Save splits three ways: import saves, optionally with override prep, go to
            // handleSaveDatas with the import type; saves from a page run the revise flow only
            // when fromPage is "revise"; all others go to handleSaveDatas with null.
            case "save":
                HisAttachmentService.getAttachmentsInfo(dataEntities,operateOption);
                String importType = getOption().getVariableValue("importtype",null);
                if (HRStringUtils.isNotEmpty(importType)) {
                    // 覆盖导入时，查询对应记录的详情数据
                    if(HisModelImportUtil.isOverride(importType)||HisModelImportUtil.isOverrideNew(importType)){
                        // Loads the temporary, non-current version of each incoming boid:
                        // iscurrentversion compared with the char '0' and datastatus equal to the
                        // TEMP status.
                        Set<Long> boidSet = Arrays.stream(dataEntities).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
                        QFilter boidFilter = new QFilter("boid", "in", boidSet);
                        boidFilter.and(new QFilter("iscurrentversion", "=", '0'));
                        boidFilter.and(new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus()));
                        DynamicObject[] oldTempDys = HisCommonEntityRepository
                                .loadDynamicObjectArray(dataEntities[0].getDataEntityType().getName(), boidFilter);
                        // Collectors.toMap throws IllegalStateException if two temporary records
                        // share a boid, so at most one temp version per boid is expected.
                        Map<Long, DynamicObject> boidToOldTempDyMaps = Arrays.stream(oldTempDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
                        // 如果存在旧的版本记录，则取旧的临时版本记录id，进行更新；如果不存在，则使用新的id，新增数据
                        Arrays.stream(dataEntities).forEach(dy -> {
                            // Only rows that are not the current version are remapped. If boid 100
                            // has a temp record with id 555, the row takes id 555 and overwrites
                            // it; if there is none, id is reset to 0 and setMastId is called, so
                            // the row is inserted as new.
                            if (!dy.getBoolean("iscurrentversion")) {
                                DynamicObject oldTempDy = boidToOldTempDyMaps.get(dy.getLong("boid"));
                                if (HRObjectUtils.isEmpty(oldTempDy)) {
                                    dy.set("id", 0L);
                                    DynamicObjectCommonService.getInstance().setMastId(dy);
                                } else {
                                    dy.set("id", oldTempDy.getLong("id"));
                                }
                            }
                        });
                    }
                    hisNonLineTimeService.handleSaveDatas(dataEntities, importType);
                } else {
                    if (getOption().containsVariable("fromPage")) {
                        String fromPage = getOption().getVariableValue("fromPage");
                        // Any fromPage value other than "revise" falls through with no save
                        // handling at all in this stage.
                        if ("revise".equals(fromPage)) {
                            doReviseOperate(dataEntities);
                        }
                    } else {
                        hisNonLineTimeService.handleSaveDatas(dataEntities, null);
                    }
                }
                break;
            case "delete":
                hisNonLineTimeService.handleDeleteCurData(dataEntities);
                break;
            case "disable":
                handleCurDyDisableOrEnable(args, fromFormEdit);
                // Base data control is checked by the bill entity's name, and only controlled
                // entities get personalized disable handling. That handling reads
                // args.getDataEntities(), which holds the reloaded rows if
                // handleCurDyDisableOrEnable replaced them.
                String entityNumber = billEntityType.getName();
                // 当前实体是否配置了基础资料管控
                Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
                if (isBaseDataCtrl) {
                    // 停用时，关联处理个性化数据
                    hisNonLineTimeService.handlePersonalDisableData(args.getDataEntities());
                }
                break;
            case "enable":
                handleCurDyDisableOrEnable(args, fromFormEdit);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by disable and enable. For batch calls, rows are reloaded in full, but each reloaded
     * row takes its "enable" value from the incoming object with the same id.
     */
    private void handleCurDyDisableOrEnable(BeginOperationTransactionArgs args, String fromFormEdit) {
        DynamicObject[] dataEntities;
        dataEntities = args.getDataEntities();
        // 非表单编辑发起时，重新加载完整数据并保留启用状态
        if (HRStringUtils.equals(fromFormEdit, "false")) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName());
            // The id map must be built before dataEntities is reassigned, since it keeps the
            // incoming objects; duplicate ids in the batch make toMap throw.
            Map<Long, DynamicObject> idToDyMaps = Arrays.stream(dataEntities).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
            dataEntities = HisCommonEntityRepository.byIdsAllFieldDys(helper, dataEntities);
            Arrays.stream(dataEntities).forEach(dataEntity -> {
                DynamicObject dynamicObject = idToDyMaps.get(dataEntity.getLong("id"));
                dataEntity.set("enable", dynamicObject.get("enable"));
            });
            args.setDataEntities(dataEntities);
        }
        // 批量修改附件处理
        HisAttachmentService.getAttachmentsInfo(dataEntities, operateOption);
        hisNonLineTimeService.handleDisableOrEnableData(dataEntities);
    }

    /**
     * Revise flow: validate, read the prior attachments from "preAttachments", build the current
     * attachment map, pack both into the revise parameters with personal data sync on, then run
     * the revise service.
     */
    private void doReviseOperate(DynamicObject[] dataEntities) {
        // 校验
        HisValidateService.getInstance().saveValidate(dataEntities);
        String entityNumber = dataEntities[0].getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        Map<Long, List<HisAttachmentBo>> preAttachmentInfoMap = null;
        if (getOption().containsVariable("preAttachments")) {
            String attachments = getOption().getVariableValue("preAttachments");
            // The literal string "null" counts as no prior attachments, and preAttachmentInfoMap
            // then stays null.
            if (!"null".equals(attachments)) {
                List<Map<String, Object>> attachmentMapList = SerializationUtils.fromJsonStringToList(attachments, Map.class);
                Map<String, HisAttachmentBo> hisAttachBoMap = HisAttachmentService.transAttachmentsInfo(attachmentMapList, entityNumber);
                // groupingBy collects every attachment bo with the same id into one list; for
                // example, two attachment fields on record 10 become one list under key 10.
                preAttachmentInfoMap = hisAttachBoMap.values().stream().collect(Collectors.groupingBy(HisAttachmentBo::getId));
            }
        }

        List<Map<String, Object>> attachMapList = HisAttachmentService.generateAttachmentMap(dataEntities);
        Map<String, HisAttachmentBo> hisAttachBoMap = HisAttachmentService.transAttachmentsInfo(attachMapList, entityNumber);
        // The current attachments are grouped the same way, so both maps are keyed by record id.
        Map<Long, List<HisAttachmentBo>> boMap = hisAttachBoMap.values().stream().collect(Collectors.groupingBy(HisAttachmentBo::getId));

        HisVersionReviseParamBo bo = new HisVersionReviseParamBo();
        bo.setReviseDys(dataEntities);
        bo.setEntityNumber(entityNumber);
        bo.setMapHisAttachmentBos(boMap);
        bo.setPreHisAttachmentBos(preAttachmentInfoMap);
        bo.setPersonalDataSyn(true);
        HisVersionReviseService reviseService = HisVersionReviseService.getInstance();
        invokeReviseServise(entityNumber, bo, serviceHelper, reviseService);
    }

    private void invokeReviseServise(String entityNumber, HisVersionReviseParamBo bo, HRBaseServiceHelper serviceHelper,
            HisVersionReviseService service) {
        // The returned attachment map is stored as JSON for afterExecuteOperationTransaction, the
        // entity number is stored alongside it, and returned rows are saved only when the array is
        // non-null and non-empty.
        HisVersionReviseReturnDataBo returnDataBo = service.reviseVersion(bo);
        Map<Long, List<HisAttachmentBo>> attachmentMap = returnDataBo.getAttachmentMap();
        String attachmentInfo = SerializationUtils.toJsonString(attachmentMap);
        // 放到后续执行
        operateOption.setVariableValue("revise_attachmentInfo", attachmentInfo);
        // 设置实体
        operateOption.setVariableValue("entityNumber", entityNumber);
        DynamicObject[] returnData = returnDataBo.getReturnData();
        if (returnData != null && returnData.length > 0) {
            serviceHelper.save(returnData);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        // Either variable alone is enough to get past the early return, which fires only when both
        // are empty.
        String jsonString = operateOption.getVariableValue("opHisAttachments", null);
        String opHisAttachmentStr = operateOption.getVariableValue("revise_attachmentInfo", null);
        if (HRStringUtils.isEmpty(jsonString) && HRStringUtils.isEmpty(opHisAttachmentStr)) {
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        // The helper is built from the first entity's type name, and audithisconfirmchange uses it
        // to look up the current effective version.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName());

        switch (args.getOperationKey()) {
            case "disable":
                saveRelDyAttachment(jsonString, dataEntities);
                break;
            case "enable":
                saveRelDyAttachment(jsonString, dataEntities);
                break;
            case "audit":
                // 同步关联版本的附件
                saveRelDyAttachment(jsonString, dataEntities);
                break;
            case "audithisconfirmchange":
                // For each confirmed row, the attachments of the boid's current effective version
                // are deleted first, then the attachments from jsonString are added under the
                // row's id and boid.
                Arrays.stream(dataEntities).forEach(dataEntity -> {
                    // 更新
                    DynamicObject curEffectingDy = HisCommonEntityRepository.getNonLineRelCurEffectingDy(serviceHelper, dataEntity.getLong("boid"));
                    HisAttachmentService.deleteCurDyAttachments(curEffectingDy);
                    HisAttachmentService.addDyAttachments(jsonString, dataEntity.getLong("id"), dataEntity.getLong("boid"), dataEntity.getDataEntityType().getName());
                });
                break;
            case "save":
                // Saves from a page hand attachment upload to uploadReviseAttachment, which takes
                // the operate option holding "revise_attachmentInfo"; the break skips the
                // status-based sync below.
                if (getOption().containsVariable("fromPage")) {
                    HisAttachmentService.uploadReviseAttachment(operateOption);
                    break;
                }
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dataEntities[0].getDataEntityType().getName());
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                // Entities without a "status" field get no attachment sync on save.
                if(allFields.containsKey("status")){
                    // 同步关联版本的附件
                    saveRelDyAttachment(jsonString, dataEntities);
                }
                break;
            default:
                break;
        }
    }

    /**
     *  同步其关联版本的附件
     */
    private void saveRelDyAttachment(String jsonString, DynamicObject[] dataEntities) {
        // The map is keyed by record id, and copies for source versions are added to this same map
        // before anything is uploaded.
        Map<Long, List<HisAttachmentBo>> attachmentListMap = HisAttachmentService.buildHisAttachmentBoList(jsonString);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 已审核数据：将附件复制到sourcevid对应的版本
            if (HRStringUtils.equals(dataEntity.getString("status"), "C")) {
                List<HisAttachmentBo> hisAttachmentBos = attachmentListMap.get(dataEntity.getLong("id"));
                if (hisAttachmentBos != null && !hisAttachmentBos.isEmpty()) {
                    List<HisAttachmentBo> relHisAttachmentBos = HisAttachmentService.copyAttachments(dataEntity.getLong("sourcevid"),
                            dataEntity.getDataEntityType().getName(), hisAttachmentBos);
                    attachmentListMap.put(dataEntity.getLong("sourcevid"), relHisAttachmentBos);
                }
            }
        });
        // Each list is uploaded under its map key, using each bo's own entity number and
        // attachment key.
        attachmentListMap.forEach((id, hisAttachmentBos) -> {
            hisAttachmentBos.forEach(bo -> {
                List<Map<String, Object>> attachments = bo.getAttachments();
                AttachmentServiceHelper.upload(bo.getEntityNumber(), id, bo.getAttachKey(), attachments);
            });
        });
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);
        IOperationResult operationResult = args.getOperationResult();
        // 覆盖导入时，将导入前记录的主键补充到成功结果中
        if (operationResult.getSuccessPkIds() == null || operationResult.getSuccessPkIds().isEmpty()) {
            return;
        }
        String importType = getOption().getVariableValue("importtype", null);
        // Only the two override import modes restore ids; they read the boids saved in
        // beforeExecuteOperationTransaction.
        if(HisModelImportUtil.isOverride(importType)||HisModelImportUtil.isOverrideNew(importType)){
            // 还原PK
            String currentPkStr = getOption().getVariableValue("hisImportPKs",null);
            if (HRStringUtils.isEmpty(currentPkStr)) {
                return;
            }
            List<Object> currentPks = SerializationUtils.fromJsonString(currentPkStr, List.class);
            // The recorded boids are appended and nothing is removed, so the success list holds
            // both the saved ids and the boids.
            operationResult.getSuccessPkIds().addAll(currentPks);
        }
    }


    private void handlePersonalImportData(BeforeOperationArgs args) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(args.getDataEntities()[0].getDataEntityType().getName());
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Runs only when the entity type has both createorg and useorg fields; otherwise override
        // imports skip personalized handling.
        if(allFields.containsKey("createorg") && allFields.containsKey("useorg")){
            DynamicObject[] dataEntities = args.getDataEntities();
            Arrays.stream(dataEntities).forEach(dataEntity->{
                Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataEntity,"useorg");
                Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataEntity,"createorg");
                // Each row is handled alone when masterid and pk are non-zero, useorg is set and
                // differs from createorg. For example, createorg 1, useorg 2, masterid 5 and pk 9
                // are handled, while useorg 1 is skipped.
                if(dataEntity.getLong("masterid")!=0 && dataEntity.getPkValue()!=null && (Long)dataEntity.getPkValue()!=0 && !useOrgId.equals(0L) && !createOrgId.equals(useOrgId)){
                    hisNonLineTimeService.handlePersonalSaveData(new DynamicObject[]{dataEntity});
                }
            });
        }
    }

}
