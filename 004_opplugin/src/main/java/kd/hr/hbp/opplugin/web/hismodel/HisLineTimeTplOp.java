/*
 * Runs the create, revise, audit, confirm-change, delete, disable and enable operations of a
 * line-style time-line history entity by turning the operation's rows into temporary or effective
 * versions through the history services. beforeExecuteOperationTransaction prepares the rows and
 * records state in operation option variables: imported ids, enabling ids and attachment data.
 * beginOperationTransaction then dispatches on the operation key, and many branches replace the
 * operation's data entities with the rows the services return. afterExecuteOperationTransaction
 * passes the collected attachment variables to the attachment service. onReturnOperation adds the
 * recorded import ids to the success list, so the phases depend on option variables written
 * earlier in the same run.
 */
package kd.hr.hbp.opplugin.web.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDisabledService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisValidateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDisabledService;
import kd.hr.hbp.business.domain.util.HisLineOpUtil;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.model.hismodel.HisModelOperationBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisDeleteDataBaseValidator;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisLineImportValidator;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisLineTimeTplValidator;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisReviseSaveValidator;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisSaveValidator;

/**
 * 行式时间线模板的历史模型操作插件
 */
public class HisLineTimeTplOp extends HRDataBaseOp implements HisFieldNameConstants, HisLineTimeTplConstants {

    /**
     * Shared by all methods for timing lines (elapsed milliseconds and row count) and for errors
     * that are logged before being rethrown or swallowed.
     */
    private static final Log LOGGER = LogFactory.getLog(HisLineTimeTplOp.class);

    /**
     * Replaces the framework's field list with every field of the entity except
     * "multilanguagetext" and names ending in "_id". The history services then receive fully
     * loaded rows; the list's initial size comes from getFields and is only a capacity hint.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The list is cleared first, so only the names computed below are loaded.
        args.getFieldKeys().clear();
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(billEntityType.getFields().size());
        billEntityType.getAllFields().forEach((propertyName, entityProperty) -> {
            // For example, a property "org" is kept while its companion "org_id" is skipped.
            if (!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                fieldsNameList.add(propertyName);
            }
        });
        args.getFieldKeys().addAll(fieldsNameList);
    }

    /**
     * 添加导入、时间线、保存及修订保存校验器，基础资料另加删除校验器
     *
     * @param args 校验器参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The base class registers its validators first; the ones below are added after them.
        super.onAddValidators(args);
        // The "extParam" option defaults to an empty string when absent, so the import validator
        // always receives a non-null value.
        String extParam = getOption().getVariableValue("extParam", "");
        HisLineImportValidator hisLineImportValidator = new HisLineImportValidator(extParam);
        // The import validator is given First priority so that import checks run before the
        // time-line, save and revise-save validators.
        hisLineImportValidator.setValidatePriority(ValidatePriority.First);
        args.addValidator(hisLineImportValidator);

        args.addValidator(new HisLineTimeTplValidator());
        args.addValidator(new HisSaveValidator());
        args.addValidator(new HisReviseSaveValidator());

        // The delete validator is added only for basedata entity types and runs with Last
        // priority. It receives the current option, the cast entity type and the entity name.
        if (billEntityType instanceof BasedataEntityType) {
            String entityKey = billEntityType.getName();
            HisDeleteDataBaseValidator hisDeleteDataBaseValidator = new HisDeleteDataBaseValidator();
            hisDeleteDataBaseValidator.setValidatePriority(ValidatePriority.Last);
            hisDeleteDataBaseValidator.setOption(getOption());
            hisDeleteDataBaseValidator.setEntityType((BasedataEntityType) billEntityType);
            hisDeleteDataBaseValidator.setEntityKey(entityKey);
            args.addValidator(hisDeleteDataBaseValidator);
        }
    }

    /**
     * Runs before the transaction. It records state that beginOperationTransaction and
     * onReturnOperation read back through option variables, and it adjusts ids and enable values
     * on the rows.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataCol = args.getDataEntities();

        // The ids are captured here, before clearPkForUpdateImport below sets non-current rows to
        // id 0. onReturnOperation can therefore still report the ids the import supplied.
        if (getOption().containsVariable("importtype")) {
            List<Object> pks = Arrays.stream(args.getDataEntities()).map(data -> data.get("id")).collect(Collectors.toList());
            getOption().setVariableValue("hisImportPKs", SerializationUtils.toJsonString(pks));
        }

        // Any value other than the literal "false" is treated as an edit coming from the form.
        String fromFormEdit = getOption().getVariableValue("opFromFormEdit", "false");

        switch (args.getOperationKey()) {
            case "save":
            case "confirmchange":
            case "confirmchangenoaudit":
                // Clearing ids comes before the form-edit id generation below. A non-current row
                // reset to 0 could then receive a fresh id, but only the first row is checked.
                clearPkForUpdateImport(dataCol);
                setEnableForHis(dataCol);
                // For form edits only the first row is handled. It gets a generated id when it has
                // none, so its attachments can be saved against a known id before the row itself
                // is saved.
                if (!HRStringUtils.equals(fromFormEdit, "false")) {
                    DynamicObject dy = dataCol[0];
                    if (dy.getPkValue() == null || dy.getLong("id") == 0) {
                        dy.set("id", ORM.create().genLongId(dy.getDataEntityType().getName()));
                    }
                    HisAttachmentService.saveHisLineAttachmentsForOp(dy, operateOption);
                } else {
                    // 非表单编辑提交时，收集附件信息
                    HisAttachmentService.getAttachmentsInfo(dataCol, operateOption);
                }
                break;
            case "enable":
                // Only entities that have an "enable" property are checked. The ids of rows whose
                // enable value is "10" are stored as JSON in "enablingIds", and doEnable uses them
                // to split the rows. The value must be captured here because doEnable overwrites
                // every enable value.
                if (args.getDataEntities()[0].getDataEntityType().getProperties().containsKey("enable")) {
                    Set<Long> enablingIds = Arrays.stream(args.getDataEntities())
                            .filter(dy -> HRStringUtils.equals(dy.getString("enable"), "10"))
                            .map(dy -> dy.getLong("id"))
                            .collect(Collectors.toSet());
                    getOption().setVariableValue("enablingIds", SerializationUtils.toJsonString(enablingIds));
                }
                break;
            default:
        }
    }

    /**
     * Copies the "hisPageEnable" option into the enable field of every row when the option is
     * non-empty. When it is absent or empty, the rows keep their own values.
     */
    private void setEnableForHis(DynamicObject[] dataCol) {
        String enable = operateOption.getVariableValue("hisPageEnable", null);
        if (HRStringUtils.isNotEmpty(enable)) {
            Arrays.stream(dataCol).forEach(data -> data.set("enable", enable));
        }
    }


    /**
     * Runs inside the transaction and dispatches on the operation key. Several branches reload or
     * replace the rows and hand the result back through args.setDataEntities.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataCol = args.getDataEntities();
        // Passed to reBuildDynamicObjects, which reloads rows from the database only when this is
        // "false" and the run is not an import.
        String fromFormEdit = getOption().getVariableValue("opFromFormEdit", "false");

        switch (args.getOperationKey()) {
            case "save":
                // A save coming from the revise page follows the revise path alone and returns
                // without the normal save below.
                if (getOption().containsVariable("fromPage")) {
                    String fromPage = getOption().getVariableValue("fromPage");
                    if ("revise".equals(fromPage)) {
                        doReviseOperate(dataCol);
                        return;
                    }
                }
                // When OPERATE_SRC is "INIT", this plugin saves no history version for the save
                // operation.
                String operateSrc = operateOption.getVariableValue("OPERATE_SRC", null);
                if (!HRStringUtils.equals(operateSrc, "INIT")) {
                    long startTime = System.currentTimeMillis();
                    save(args, dataCol);
                    LOGGER.info("hisImport_HisSaveOp, time: {}, dataCount: {}", System.currentTimeMillis() - startTime, dataCol.length);
                }
                break;
            case "audit":
                // Attachment info is gathered from the rows as submitted, before
                // reBuildDynamicObjects may swap them for database copies.
                HisAttachmentService.getAttachmentsInfo(dataCol, operateOption);
                dataCol = reBuildDynamicObjects(fromFormEdit, args, dataCol);
                confirmChangeForAudit(args, dataCol);
                break;
            case "confirmchange":
            case "confirmchangenoaudit":
                // Both confirm-change keys share one path. Rows may be reloaded first, then become
                // effective versions and are saved, unless saveHisFlag is "false".
                dataCol = reBuildDynamicObjects(fromFormEdit, args, dataCol);
                doConfirmChange(args, dataCol);
                break;
            case "his_delete":
                deleteData(dataCol);
                break;
            case "delete":
                deleteAllHisData(args, dataCol);
                break;
            case "submit":
                // Only the first row's state is checked. If it was loaded from the database, the
                // whole batch is skipped and no temporary version is written.
                if (dataCol[0].getDataEntityState().getFromDatabase()) {
                    // 已存在于数据库的数据不再保存临时版本
                    return;
                }
                doSaveHis(dataCol);
                break;
            case "his_disable":
                doDisable(args);
                break;
            case "enable":
                // Any exception from the steps below, including one raised by doEnable, is logged
                // and rethrown as a KDBizException carrying the localized enable-failure message.
                try {
                    HisAttachmentService.getAttachmentsInfo(dataCol, operateOption);
                    dataCol = reBuildDynamicObjects(fromFormEdit, args, dataCol);
                    // The reflective business hook runs only when both the class name and the
                    // method name options are present.
                    boolean customDefineInvoke = getOption().containsVariable("HisModelBusinessClassName")
                            && getOption().containsVariable("HisModelBusinessMethodName");
                    if (customDefineInvoke) {
                        // The rows are placed on args before the hook runs, so args holds the
                        // reloaded rows even if the hook fails.
                        args.setDataEntities(dataCol);
                        callBusinessMethod(args, dataCol);
                    }
                    doEnable(args, dataCol);
                } catch (Exception ex) {
                    LOGGER.info("enable bo fail! error message.", ex.getMessage());
                    throw new KDBizException(ex, new ErrorCode(
                            "500", String.format(Locale.ROOT, ResManager.loadKDString("启用失败，请联系管理员。", "HisLineTimeTplOp_05", "hrmp-hbp-opplugin", new Object[0]), ex.getMessage())));

                }
                break;
            default:
                //do nothing
        }

    }

    /**
     * Validates the rows for save and builds two attachment maps keyed by attachment id: the
     * previous attachments from the "preAttachments" JSON option, and the current ones generated
     * from the rows. It then hands both maps and the rows to the revise service.
     */
    private void doReviseOperate(DynamicObject[] dataEntities) {
        String entityNumber = dataEntities[0].getDataEntityType().getName();
        HisValidateService.getInstance().saveValidate(dataEntities);
        Map<Long, List<HisAttachmentBo>> preAttachmentInfoMap = null;
        if (getOption().containsVariable("preAttachments")) {
            String attachments = getOption().getVariableValue("preAttachments");
            // The option can hold the serialized text "null"; in that case, as when the option is
            // missing, the previous-attachment map stays null.
            if (!"null".equals(attachments)) {
                List<Map<String, Object>> attachmentMapList = SerializationUtils.fromJsonStringToList(attachments, Map.class);
                Map<String, HisAttachmentBo> hisAttachBoMap = HisAttachmentService.transAttachmentsInfo(attachmentMapList, entityNumber);
                // groupingBy collects attachments that share an id into one list, so each key maps
                // to every attachment with that id.
                preAttachmentInfoMap = hisAttachBoMap.values().stream().collect(Collectors.groupingBy(HisAttachmentBo::getId));
            }
        }
        List<Map<String, Object>> attachMapList = HisAttachmentService.generateAttachmentMap(dataEntities);
        Map<String, HisAttachmentBo> hisAttachBoMap = HisAttachmentService.transAttachmentsInfo(attachMapList, entityNumber);
        Map<Long, List<HisAttachmentBo>> boMap = hisAttachBoMap.values().stream().collect(Collectors.groupingBy(HisAttachmentBo::getId));
        HisVersionReviseParamBo bo = new HisVersionReviseParamBo();
        bo.setReviseDys(dataEntities);
        bo.setEntityNumber(entityNumber);
        bo.setMapHisAttachmentBos(boMap);
        bo.setPreHisAttachmentBos(preAttachmentInfoMap);
        // Personal data sync is always requested for revisions made here.
        bo.setPersonalDataSyn(true);
        HisVersionReviseService reviseService = HisVersionReviseService.getInstance();
        invokeReviseServise(bo, entityNumber, reviseService);
    }

    /**
     * Runs the revision and stores the returned attachment map as JSON in "revise_attachmentInfo",
     * with the entity name in "entityNumber". The after-transaction upload step is given this
     * option. Returned rows are saved only when the array is non-empty.
     */
    private void invokeReviseServise(HisVersionReviseParamBo bo, String entityNumber, HisVersionReviseService service) {
        HisVersionReviseReturnDataBo returnDataBo = service.reviseVersion(bo);
        Map<Long, List<HisAttachmentBo>> attachmentMap = returnDataBo.getAttachmentMap();
        String attachmentInfo = SerializationUtils.toJsonString(attachmentMap);
        operateOption.setVariableValue("revise_attachmentInfo", attachmentInfo);
        operateOption.setVariableValue("entityNumber", entityNumber);
        DynamicObject[] returnData = returnDataBo.getReturnData();
        if (returnData != null && returnData.length > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
            helper.save(returnData);
        }
    }

    /**
     * Loads the named class, creates it through its no-argument constructor and invokes its
     * declared method that takes a single HisModelOperationBo. The bo carries the operation key,
     * the rows and, when present, custom parameters parsed from JSON. Any failure, such as a
     * missing class, a missing method or an exception inside the hook, is only logged, so enabling
     * continues without the hook's changes.
     */
    private void callBusinessMethod(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        String className = getOption().getVariableValue("HisModelBusinessClassName");
        String methodName = getOption().getVariableValue("HisModelBusinessMethodName");
        String customParamStr = getOption().getVariableValue("HisModelBusinessCustomParams", "");

        try {
            Class<?> aClass = Class.forName(className);
            Object instance = aClass.newInstance();
            HisModelOperationBo bo = new HisModelOperationBo();
            bo.setOperationKey(args.getOperationKey());
            bo.setDataEntities(dataCol);
            if (HRStringUtils.isNotEmpty(customParamStr)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> customParams = (Map<String, Object>) SerializationUtils.fromJsonString(customParamStr, Map.class);
                bo.setCustomParams(customParams);
            }
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones.
            Method method = aClass.getDeclaredMethod(methodName, HisModelOperationBo.class);
            method.invoke(instance, bo);
            // The rows on args are replaced with the bo's rows only after the invocation succeeds.
            args.setDataEntities(bo.getDataEntities());
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
    }

    /**
     * Runs after the transaction. It passes the entity name and the operation option, which
     * carries the attachment variables set during beginOperationTransaction, to the attachment
     * handling and revise-upload steps.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        HisAttachmentService.afterOpHandleAttachment(billEntityType.getName(), operateOption);
        HisAttachmentService.uploadReviseAttachment(operateOption);
    }

    /**
     * Only imports whose type is not "new" and that have at least one successful id are handled.
     * For these, the ids saved in "hisImportPKs" before any were cleared are appended to the
     * success list.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);
        IOperationResult operationResult = args.getOperationResult();
        if (!getOption().containsVariable("importtype")) {
            return;
        }
        String importType = getOption().getVariableValue("importtype");
        if (HRStringUtils.equals(importType, "new") || operationResult.getSuccessPkIds() == null || operationResult.getSuccessPkIds().isEmpty()) {
            return;
        }

        String currentPkStr = getOption().getVariableValue("hisImportPKs", null);
        if (HRStringUtils.isEmpty(currentPkStr)) {
            return;
        }

        // The ids come back from JSON as a raw list, so their numeric type depends on the
        // serializer.
        List<Object> currentPks = SerializationUtils.fromJsonString(currentPkStr, List.class);
        operationResult.getSuccessPkIds().addAll(currentPks);
    }


    /**
     * 非新增导入时，清空非当前版本数据的id，使其作为新数据插入数据库
     *
     * @param dataCol 待保存数据
     */
    private void clearPkForUpdateImport(DynamicObject[] dataCol) {
        if (!getOption().containsVariable("importtype")) {
            return;
        }

        String importType = getOption().getVariableValue("importtype");
        if (HRStringUtils.equals(importType, "new")) {
            return;
        }

        for (DynamicObject data : dataCol) {
            // A current-version row keeps its id and updates the existing record. Any other row is
            // set to 0, for example ids 5 and 6 where only 5 is current become 5 and 0.
            if (!data.getBoolean("iscurrentversion")) {
                data.set("id", 0L);
            }
        }
    }


    /**
     * Returns either the reloaded rows or the given array, and callers continue with the returned
     * array. The reload requires at least one row, because it reads the entity name from
     * dataCol[0].
     */
    private DynamicObject[] reBuildDynamicObjects(String fromFormEdit, BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        if (HRStringUtils.equals(fromFormEdit, "false") && !getOption().containsVariable("importtype")) {
            // 非表单编辑且非导入时，按id从数据库重新加载完整数据，加载不到则沿用操作数据
            HRBaseServiceHelper helper = new HRBaseServiceHelper(dataCol[0].getDataEntityType().getName());
            // The reload falls back only when nothing at all is found. If some ids are missing,
            // the shorter result is used as it is.
            dataCol = helper.loadDynamicObjectArray(Arrays.stream(dataCol).map(entity -> entity.get("id")).toArray());
            if (dataCol.length == 0) {
                dataCol = args.getDataEntities();
            }
        }
        return dataCol;
    }

    /**
     * Entities configured to need audit get a temporary version; all others become effective
     * versions immediately.
     */
    private void save(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        if (HisModelEditAuditTool.getNeedAuditForOp(dataCol[0].getDataEntityType())) {
            doSaveHis(dataCol);
        } else {
            doSaveHisEffect(args, dataCol);
        }
    }

    /**
     * Writes the rows as a temporary version with date validation turned off. Imports skip
     * attachment processing. Any failure is logged and rethrown as a KDBizException with the
     * localized save-failed message and the cause's text.
     */
    private void doSaveHis(DynamicObject[] dataCol) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        if (getOption().containsVariable("importtype")) {
            hisVersionParamBo.setNeedProcessAttachment(false);
        }
        hisVersionParamBo.setEntityNumber(dataCol[0].getDataEntityType().getName());
        hisVersionParamBo.setHisDyns(dataCol);
        hisVersionParamBo.setNeedValidateDate(false);
        try {
            long startTime = System.currentTimeMillis();
            HisVersionChangeService.getInstance().saveTempVersion(hisVersionParamBo);
            LOGGER.info("hisImport_HisSaveOp_saveTempVersion, time: {}, dataCount: {}", System.currentTimeMillis() - startTime, dataCol.length);
        } catch (Exception ex) {
            LOGGER.error("save his error:", ex);
            throw new KDBizException(ex, new ErrorCode(
                    "500", String.format(Locale.ROOT, ResManager.loadKDString("保存失败：%s", "HisLineTimeTplOp_01", "hrmp-hbp-opplugin", new Object[0]), ex.getMessage())));
        }
    }

    /**
     * Splits the rows into enabling rows (enable "10"), which apartEnablingData gives fresh
     * history fields, and the rest, which callEffectService turns into effective versions. How the
     * resulting rows reach args depends on whether the operation key is "enable".
     */
    private void doSaveHisEffect(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        List<DynamicObject> notEnablingDys = Lists.newArrayListWithCapacity(10);
        List<DynamicObject> enablingDys = Lists.newArrayListWithCapacity(10);
        apartEnablingData(dataCol, notEnablingDys, enablingDys);

        if (notEnablingDys.size() > 0) {
            try {
                // dataCol now holds the service output. If there were no non-enabling rows, it
                // still holds the input rows.
                dataCol = callEffectService(notEnablingDys.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                LOGGER.error("save for effect error:", ex);
                throw new KDBizException(ex, new ErrorCode(
                        "500", String.format(Locale.ROOT, ResManager.loadKDString("保存失败：%s", "HisLineTimeTplOp_01", "hrmp-hbp-opplugin", new Object[0]), ex.getMessage())));
            }
        }

        // On enable, the result is split by iscurrentversion. Non-current versions are saved
        // directly. Current versions are not saved here; their content is copied onto the
        // operation's original rows, or they replace those rows when the copy fails.
        if (HRStringUtils.equals(args.getOperationKey(), "enable")) {
            Set<Long> enablingIds = Arrays.stream(dataCol).map(data -> data.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] notEnablings = Arrays.stream(dataCol)
                    .filter(data -> !enablingIds.contains(data.getLong("id")))
                    .toArray(DynamicObject[]::new);
            DynamicObject[] allDataCol = ArrayUtils.addAll(notEnablings, dataCol);
            if (dataCol != null && dataCol.length != 0) {
                DynamicObject[] isCurrentDataCol = Arrays.stream(allDataCol)
                        .filter(data -> data.getBoolean("iscurrentversion"))
                        .toArray(DynamicObject[]::new);

                DynamicObject[] isNotCurrentDataCol = Arrays.stream(allDataCol)
                        .filter(data -> !data.getBoolean("iscurrentversion"))
                        .toArray(DynamicObject[]::new);
                String entityNum = dataCol[0].getDataEntityType().getName();
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
                if (isNotCurrentDataCol != null && isNotCurrentDataCol.length > 0) {
                    helper.save(isNotCurrentDataCol);
                }
                if (isCurrentDataCol != null && isCurrentDataCol.length > 0) {
                    // 把当前版本的内容回写到原始操作数据
                    DynamicObject[] dyOriginals = args.getDataEntities();
                    boolean isCopyOk = copyFirstCurrentVersion(dyOriginals, isCurrentDataCol);
                    if (!isCopyOk) {
                        // 回写失败时，以当前版本数据作为操作数据
                        args.setDataEntities(isCurrentDataCol);
                    }
                }
            }
        } else {
            //将生效的和未生效的进行合并
            if (notEnablingDys.size() > 0 && enablingDys.size() > 0) {
                DynamicObject[] allDataCol = ArrayUtils.addAll(enablingDys.toArray(new DynamicObject[0]), dataCol);
                args.setDataEntities(allDataCol);
            } else if (dataCol.length > 0) {
                args.setDataEntities(dataCol);
            }
        }
    }

    /**
     * Copies each current version onto the original row with the same id and stamps modify info;
     * originals with no match are left as they are. It returns false when either array is empty or
     * any id is null or 0. An original with id 0 found mid-loop returns false after the earlier
     * originals were already updated.
     */
    private boolean copyFirstCurrentVersion(DynamicObject[] dyOriginals, DynamicObject[] isCurrentDataCol) {
        if (dyOriginals == null || dyOriginals.length == 0 || isCurrentDataCol == null || isCurrentDataCol.length == 0) {
            return false;
        }

        Map<Long, DynamicObject> mapIsCurrentDataCol = Maps.newHashMapWithExpectedSize(isCurrentDataCol.length);
        for (DynamicObject dynamicObject : isCurrentDataCol) {
            Long id = dynamicObject.getLong("id");
            if (id == null || id == 0) {
                return false;
            }
            mapIsCurrentDataCol.put(id, dynamicObject);
        }
        // One timestamp is shared by every copy in this call.
        Date dateNow = new Date();
        for (DynamicObject dyOriginal : dyOriginals) {
            Long id = dyOriginal.getLong("id");
            if (id == null || id == 0) {
                return false;
            }
            DynamicObject currentDataCol = mapIsCurrentDataCol.get(id);
            if (currentDataCol != null) {
                HisWriteBackCurrentService.getInstance().copyFirstCurrentVersion(dyOriginal, currentDataCol, dateNow);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dyOriginal);
            }
        }
        return true;
    }


    /**
     * Fills the two caller-owned lists. When the entity has an enable property, rows whose value
     * is "10" go to enablingDys; otherwise every row goes to notEnablingDys. An empty input leaves
     * both lists untouched.
     */
    private void apartEnablingData(DynamicObject[] dataCol, List<DynamicObject> notEnablingDys, List<DynamicObject> enablingDys) {
        if (dataCol.length == 0) {
            return;
        }

        boolean hasEnable = HisModelImportUtil.hasEnable(dataCol[0].getDataEntityType().getProperties());
        for (DynamicObject data : dataCol) {
            if (hasEnable) {
                if (HRStringUtils.equals(data.getString("enable"), "10")) {
                    enablingDys.add(data);
                } else {
                    notEnablingDys.add(data);
                }
            } else {
                notEnablingDys.add(data);
            }
        }

        if (enablingDys.size() > 0) {
            setHisFieldsForEnablingData(enablingDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 传入enable的数据，修改数据的历史模型字段
     *
     * @param enablingDys 正在生效的数据
     */
    private void setHisFieldsForEnablingData(DynamicObject[] enablingDys) {
        // Ids are generated only for rows not loaded from the database, but they are handed out to
        // rows whose id is 0. The code therefore needs every row with id 0 to also be new, or ids
        // runs out.
        long modifyDyCount = Arrays.stream(enablingDys).filter(dy -> !dy.getDataEntityState().getFromDatabase()).count();
        long[] ids = ORM.create().genLongIds(enablingDys[0].getDataEntityType().getName(), (int) modifyDyCount);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date effDate = null;
        try {
            // A far-future end date is used as the default when a row has no bsled.
            effDate = dateFormat.parse("2999-12-31");
        } catch (ParseException ex) {
            LOGGER.error(ex);
        }
        int index = 0;
        // Each enabling row becomes its own current version: its boid equals its own id and
        // firstbsed copies bsed. Example: two new rows with id 0 receive ids[0] and ids[1] in
        // order, and each boid takes the same value.
        for (DynamicObject enablingDy : enablingDys) {
            enablingDy.set("iscurrentversion", '1');
            if (enablingDy.get("bsled") == null) {
                enablingDy.set("bsled", effDate);
            }
            enablingDy.set("firstbsed", enablingDy.get("bsed"));
            if (enablingDy.getLong("id") == 0) {
                enablingDy.set("id", ids[index++]);
            }
            enablingDy.set("boid", enablingDy.get("id"));
            enablingDy.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        }
    }

    /**
     * Runs only when there are non-enabling rows. In that case the whole array, enabling rows
     * included, goes through audit. Rows whose ids were not in the incoming set are new history
     * rows and are saved directly. Rows that match incoming ids, with any enabling rows placed
     * first, become the operation's rows.
     */
    private void confirmChangeForAudit(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        List<DynamicObject> notEnablingDys = Lists.newArrayListWithCapacity(10);
        List<DynamicObject> enablingDys = Lists.newArrayListWithCapacity(10);
        apartEnablingData(dataCol, notEnablingDys, enablingDys);

        if (notEnablingDys.size() > 0) {
            // The ids are taken before audit, so the rows the service adds afterwards can be told
            // apart from the ones that came in.
            Set<Object> currentIds = Arrays.stream(dataCol).map(data -> data.get("id")).collect(Collectors.toSet());
            dataCol = audit(args, dataCol);
            DynamicObject[] hisDataCol = Arrays.stream(dataCol)
                    .filter(data -> !currentIds.contains(data.get("id")))
                    .toArray(DynamicObject[]::new);

            String entityNum = dataCol[0].getDataEntityType().getName();
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
            helper.save(hisDataCol);
            DynamicObject[] currentDataCol = Arrays.stream(dataCol)
                    .filter(data -> currentIds.contains(data.get("id")))
                    .toArray(DynamicObject[]::new);

            if (enablingDys.size() > 0) {
                DynamicObject[] allDataCol = ArrayUtils.addAll(enablingDys.toArray(new DynamicObject[0]), currentDataCol);
                args.setDataEntities(allDataCol);
            } else if (dataCol.length > 0) {
                args.setDataEntities(currentDataCol);
            }
        }
    }

    /**
     * Does nothing when saveHisFlag is "false". Otherwise it turns the rows into effective
     * versions, saves every returned row, and for imports stores the saved primary keys as JSON in
     * "hisChangeSuccessPks".
     */
    private void doConfirmChange(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        String saveHisFlag = getOption().getVariableValue("saveHisFlag", "true");
        if (HRStringUtils.equals(saveHisFlag, "false")) {
            return;
        }

        // The entity name is read from the incoming rows before confirmChange replaces the array.
        String entityNum = dataCol[0].getDataEntityType().getName();
        dataCol = confirmChange(args, dataCol);

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        Object[] pkIds = helper.save(dataCol);
        if (getOption().containsVariable("importtype")) {
            getOption().setVariableValue("hisChangeSuccessPks", SerializationUtils.toJsonString(pkIds));
        }
    }

    /**
     * On failure it marks the operation as cancelled before rethrowing, so the framework sees the
     * cancel flag along with the exception.
     */
    private DynamicObject[] confirmChange(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        try {
            dataCol = callEffectService(dataCol);
        } catch (Exception ex) {
            LOGGER.error("confirm change error:", ex);
            args.setCancelOperation(true);
            throw new KDBizException(ex, new ErrorCode(
                    "500", String.format(Locale.ROOT, ResManager.loadKDString("确认变更失败：%s", "HisLineTimeTplOp_02", "hrmp-hbp-opplugin", new Object[0]), ex.getMessage())));
        }
        return dataCol;
    }

    /**
     * Every row gets status "C" before the effect service runs, so the versions it builds start
     * from audited rows. Failures cancel the operation and rethrow with the audit-failed message.
     */
    private DynamicObject[] audit(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        for (DynamicObject dynamicObject : dataCol) {
            dynamicObject.set("status", "C");
        }
        try {
            dataCol = callEffectService(dataCol);
        } catch (Exception ex) {
            LOGGER.error("audit error:", ex);
            args.setCancelOperation(true);
            throw new KDBizException(ex, new ErrorCode(
                    "500", String.format(Locale.ROOT, ResManager.loadKDString("审核失败：%s", "HisLineTimeTplOp_03", "hrmp-hbp-opplugin", new Object[0]), ex.getMessage())));
        }
        return dataCol;
    }

    /**
     * Builds the version parameters from the rows and option, runs the import hooks around
     * saveEffVersion, and numbers the versions it returned. It also stores the attachment map in
     * "opHisAttachments" for the after-transaction step. The service result must be non-empty,
     * because dataCol[0] is read for the entity name.
     */
    private DynamicObject[] callEffectService(DynamicObject[] dataCol) {
        HisVersionParamBo hisVersionParamBo = HisLineOpUtil.saveEffect(dataCol, operateOption);
        // Imports skip attachment processing here, matching doSaveHis.
        if (getOption().containsVariable("importtype")) {
            hisVersionParamBo.setNeedProcessAttachment(false);
        }
        boolean isImport = getOption().containsVariable("importtype");
        HisLineOpUtil.handleImportEventBefore(isImport, hisVersionParamBo);
        long startTime = System.currentTimeMillis();

        dataCol = HisVersionChangeService.getInstance().saveEffVersion(hisVersionParamBo);
        LOGGER.info("hisImport_HisSaveOp_callEffectService, time: {}, dataCount: {}", System.currentTimeMillis() - startTime, dataCol.length);
        HisLineOpUtil.handleImportEventAfter(isImport, hisVersionParamBo);
        startTime = System.currentTimeMillis();

        String entityNum = dataCol[0].getDataEntityType().getName();
        HisVersionNumberService.getInstance().calcVersionNumber(entityNum, dataCol);
        LOGGER.info("hisImport_HisSaveOp_calcVersionNumber, time: {}, dataCount: {}", System.currentTimeMillis() - startTime, dataCol.length);
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = hisVersionParamBo.getMapHisAttachmentBos();
        if (mapHisAttachmentBos != null) {
            operateOption.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(mapHisAttachmentBos));
        }
        return dataCol;
    }

    /**
     * Deletes the given rows, then checks the boid of the first row only. If no temporary-status
     * rows remain for it, the row whose id equals that boid has ismodify reset to "0". Example:
     * deleting the last pending change of boid 100 clears the flag on row 100.
     */
    private void deleteData(DynamicObject[] dataCol) {
        String entityNum = dataCol[0].getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        helper.delete(Arrays.stream(dataCol).map(data -> data.get("id")).toArray());

        Object boId = dataCol[0].get("boid");
        int count = helper.count(entityNum, new QFilter[]{new QFilter("boid", "=", boId),
                new QFilter("datastatus", "=", EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue())});
        if (count == 0) {
            DynamicObject currentData = helper.queryOne("id, ismodify", new QFilter[]{new QFilter("id", "=", boId)});
            currentData.set("ismodify", "0");
            helper.saveOne(currentData);
        }
    }

    /**
     * Deletes the bo event data for the rows' boids and makes the current rows the operation's
     * data. Business-unit basedata finds them by boid and iscurrentversion; other entities find
     * them by id equal to the boid. Every non-current version is then deleted by filter, after
     * args already points at the current rows.
     */
    private void deleteAllHisData(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        if (dataCol == null || dataCol.length == 0) {
            return;
        }
        String entityNum = dataCol[0].getDataEntityType().getName();
        HisBaseBo hisBaseBo = new HisBaseBo();
        String entityNumber = dataCol[0].getDataEntityType().getName();
        hisBaseBo.setEntityNumber(entityNumber);
        List<Long> boIds = Arrays.stream(dataCol)
                .map(data -> data.getLong("boid")).collect(Collectors.toList());
        hisBaseBo.setBoIdList(boIds);
        HisDeleteService.getInstance().deleteBoEventData(hisBaseBo);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        if (HisCommonService.getInstance().isBuBaseData(entityNum)) {
            QFilter[] qFilter = {new QFilter("boid", "in", boIds)};
            DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter);
            List<DynamicObject> currentDataColList = new ArrayList<>(8);
            for (DynamicObject dynamicObject : dynamicObjects) {
                boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
                if (isCurrentVersion) {
                    currentDataColList.add(dynamicObject);
                }
            }
            args.setDataEntities(currentDataColList.toArray(new DynamicObject[0]));
        } else {
            QFilter[] qFilter = {new QFilter("id", "in", boIds)};
            DynamicObject[] currentDataCol = serviceHelper.loadDynamicObjectArray(qFilter);
            args.setDataEntities(currentDataCol);
        }
        QFilter[] qFilterDeleteVersion = {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0")};
        serviceHelper.deleteByFilter(qFilterDeleteVersion);

    }

    /**
     * Disables only the boids that have no to-be-effective version. Those versions are looked up
     * as of the optional "hisDisableDate", or from the rows when no date is given. The remaining
     * rows stay on args; rows whose id appears among the excluded boids are dropped.
     */
    private void doDisable(BeginOperationTransactionArgs args) {
        DynamicObject[] dataCol = args.getDataEntities();

        List<Long> ids = Arrays.stream(dataCol).map(data -> data.getLong("boid")).collect(Collectors.toList());

        String hisDisableDate = operateOption.getVariableValue("hisDisableDate", null);
        Set<Long> notConfirmIds = Sets.newHashSetWithExpectedSize(16);
        Date disableDate = null;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(dataCol[0].getDataEntityType().getName());
        if (HRStringUtils.isNotEmpty(hisDisableDate)) {
            try {
                // A parse failure is only logged. disableDate then stays null and is passed on to
                // the lookup and the disable service as null.
                disableDate = HRDateTimeUtils.parseDate(hisDisableDate);
            } catch (ParseException ex) {
                LOGGER.error(ex);
            }
            notConfirmIds.addAll(HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(helper, ids, disableDate));
        } else {
            notConfirmIds.addAll(HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(helper, dataCol));
        }

        // Example: boids [1, 2, 3] with {2} excluded gives confirmIds [1, 3]; if all three were
        // excluded, no disable call is made.
        if (ids.size() > notConfirmIds.size()) {
            HisBaseBo hisBo = new HisBaseBo();
            hisBo.setEntityNumber(dataCol[0].getDataEntityType().getName());
            List<Long> confirmIds = ids.stream().filter(id -> !notConfirmIds.contains(id)).collect(Collectors.toList());
            hisBo.setBoIdList(confirmIds);

            HisEnableParamBo hisEnableParamBo = new HisEnableParamBo();
            hisEnableParamBo.setDisabled(true);
            hisEnableParamBo.setHisBaseBo(hisBo);
            hisEnableParamBo.setEffectDate(disableDate);
            IHisDisabledService hisDisabledService = new HisDisabledService();
            try {
                hisDisabledService.disableOrEnableBo(hisEnableParamBo);
            } catch (Exception ex) {
                throw new KDBizException(ex, new ErrorCode(
                        "500", String.format(Locale.ROOT, ResManager.loadKDString("禁用失败：%s", "HisLineTimeTplOp_04", "hrmp-hbp-opplugin", new Object[0]), ex.getMessage())));
            }
            getAttachmentsFromEnableOrDisable(hisEnableParamBo);

        }
        args.setDataEntities(
                Arrays.stream(dataCol).filter(data -> !notConfirmIds.contains(data.getLong("id")))
                        .toArray(DynamicObject[]::new));
    }

    /**
     * Sets enable to "1" on every row, then splits the rows using the "enablingIds" recorded
     * before the transaction. Rows not in that set are re-enabled through the disabled service.
     * Enabling rows with status "C" go through doSaveHisEffect, which takes its enable-key branch.
     */
    private void doEnable(BeginOperationTransactionArgs args, DynamicObject[] dataCol) {
        // Because every value is now "1", apartEnablingData inside doSaveHisEffect finds no "10"
        // rows, so all rows passed there go through callEffectService. The earlier "10" values
        // survive only in the enablingIds option.
        Arrays.stream(dataCol).forEach(data -> data.set("enable", "1"));

        String enablingIdStr = getOption().getVariableValue("enablingIds", null);
        List<DynamicObject> enablingDys = Lists.newArrayListWithCapacity(10);
        List<DynamicObject> notEnablingDys = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(enablingIdStr)) {
            @SuppressWarnings("unchecked")
            Set<Long> enablingIds = (Set<Long>) SerializationUtils.fromJsonString(enablingIdStr, Set.class);
            for (DynamicObject data : dataCol) {
                long id = data.getLong("id");
                if (enablingIds.contains(id)) {
                    enablingDys.add(data);
                } else {
                    notEnablingDys.add(data);
                }
            }
        } else {
            // Without recorded enabling ids, every row is treated as a plain re-enable.
            notEnablingDys.addAll(Arrays.asList(dataCol));
        }

        if (notEnablingDys.size() > 0) {
            HisBaseBo hisBo = new HisBaseBo();
            hisBo.setEntityNumber(dataCol[0].getDataEntityType().getName());
            hisBo.setDyCurrents(notEnablingDys.toArray(new DynamicObject[0]));

            HisEnableParamBo hisEnableParamBo = new HisEnableParamBo();
            hisEnableParamBo.setDisabled(false);
            hisEnableParamBo.setHisBaseBo(hisBo);
            IHisDisabledService hisDisabledService = new HisDisabledService();
            hisDisabledService.disableOrEnableBo(hisEnableParamBo);
            getAttachmentsFromEnableOrDisable(hisEnableParamBo);
        }

        if (enablingDys.size() > 0) {
            doSaveHisEffect(args, enablingDys.stream()
                    .filter(dy -> HRStringUtils.equals(dy.getString("status"), "C"))
                    .toArray(DynamicObject[]::new));
        }
    }

    /**
     * Copies the service's attachment map into "opHisAttachments" when present, replacing any
     * value set earlier in the same operation.
     */
    private void getAttachmentsFromEnableOrDisable(HisEnableParamBo hisEnableParamBo) {
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = hisEnableParamBo.getMapHisAttachmentBos();
        if (mapHisAttachmentBos != null) {
            operateOption.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(mapHisAttachmentBos));
        }
    }
}
