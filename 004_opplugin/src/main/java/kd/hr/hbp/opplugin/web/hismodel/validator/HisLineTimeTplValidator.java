/*
 * Checks history-versioned data before an operation runs. The operation key selects the checks:
 * effective dates, version status, enable state and whether initialization is complete. Each
 * helper reads the rows from getDataEntities(), sometimes reads stored rows through
 * HRBaseServiceHelper or the history domain services, and reports problems per row with
 * addErrorMessage; the enable check is the one place that throws instead. For confirm change, the
 * status check fills a set of primary keys that the later initialization check skips, so the two
 * must run in that order. For his_disable, a failed single-row disable-state check skips the date
 * checks.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisInitValidateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 数据生效日期校验类，可进行不限于：新增、变更、生效日期修改等操作的时间合理性校验
 */
public class HisLineTimeTplValidator extends AbstractValidator {

    /**
     * Receives date parse failures and the per-call timing line written at the end of validate.
     */
    private static final Log LOGGER = LogFactory.getLog(HisLineTimeTplValidator.class);

    @Override
    public void validate() {
        // Start time, used only to log how long the checks for this operation took.
        long startTime = System.currentTimeMillis();
        String operation = getOperateKey();
        switch (operation) {
            case "save":
                validEffDate();
                // The initialization check is skipped only when the option variable
                // ispersonalizedata exists and equals "1"; a missing variable counts as not
                // personalized.
                if (!getOption().containsVariable("ispersonalizedata")
                        || !"1".equals(getOption().getVariableValue("ispersonalizedata"))) {
                    validInitNoComplete(operation, null);
                }
                break;
            case "his_delete":
                validateDeleteHisOp();
                break;
            case "confirmchange":
            case "confirmchangenoaudit":
                // The status check runs only when opFromFormEdit is absent or "false"; when the
                // call comes from form edit, the effective-date check runs instead.
                String fromFormEdit = getOption().getVariableValue("opFromFormEdit", "false");
                // Gets the primary keys of rows that already failed the status check, so
                // validInitNoComplete skips them and adds no second error to those rows.
                Set<Long> noNeedValidateInit = Sets.newHashSetWithExpectedSize(16);
                if (HRStringUtils.equals(fromFormEdit, "false")) {
                    validateConfirmChangeOp(noNeedValidateInit);
                } else {
                    validEffDate();
                }
                validInitNoComplete(operation, noNeedValidateInit);
                break;
            case "his_disable":
                // An empty value sets setDisableDate to false, so a date is chosen per row later.
                // A value that fails to parse is only logged: setDisableDate stays true but
                // disableDate stays null, and both date checks treat that like no date given.
                String hisDisableDate = getOption().getVariableValue("hisDisableDate", null);
                boolean setDisableDate = true;
                Date disableDate = null;
                if (HRStringUtils.isNotEmpty(hisDisableDate)) {
                    try {
                        disableDate = HRDateTimeUtils.parseDate(hisDisableDate);
                    } catch (ParseException ex) {
                        LOGGER.error(ex);
                    }
                } else {
                    setDisableDate = false;
                }

                // When the one selected row is already disabled, the error is already recorded and
                // the date checks are not run.
                if (!validateIsDisableDataOp()) {
                    break;
                }

                validateDisableDataOp(setDisableDate, disableDate);
                validateAlreadyDisabled(setDisableDate, disableDate);
                break;
            case "enable":
                validateIsEnableDataOp();
                break;
            case "unaudit":
                validateUnAuditDataOp();
                break;
            case "insertdata_his":
            case "revise":
                validInitNoComplete(operation, null);
                break;
            default:
                break;
        }
        // Logs the operation key, the elapsed milliseconds and the number of rows validated.
        LOGGER.info("hisImport_HisLineTimeTplValidator, operate: {}, time: {}, dataCount: {}", operation, System.currentTimeMillis() - startTime, dataEntities.length);
    }

    /**
     * 生效日校验
     */
    private void validEffDate() {
        //获取当前页面变更生效日期
        DynamicObject dataEntity = getDataEntities()[0].getDataEntity();
        // Only the first row is checked, so this check is meant for single-record edits.
        Date effStartDate = dataEntity.getDate("bsed");
        String hisAction = getOption().getVariableValue("his_action", null);
        // Except on the insert-data page, the only rule is that the new date may not fall before
        // the personalized-data date.
        if (!HRStringUtils.equals(hisAction, "open_insert_data_page")) {
            validatePersonalDate(effStartDate);
            return;
        }
        //获取当前生效数据生效日期
        String currentStartDateStr = getOption().getVariableValue("currentDataEffDate", null);
        Date currentStartDate;
        // If the caller did not pass the current version's start date, it is looked up by entity
        // name and boid; null means there is no current version, so there is nothing to compare
        // against.
        if (HRStringUtils.isEmpty(currentStartDateStr)) {
            Long boId = dataEntity.getLong("boid");
            currentStartDate = HisEffDateCommonService.getInstance()
                .getCurrentVersionEffStartDate(dataEntity.getDataEntityType().getName(), boId);
            if (currentStartDate == null) {
                return;
            }
            // Formatted here so the error message shows the date in the same form as a date passed
            // in by the caller.
            currentStartDateStr = HRDateTimeUtils.format(currentStartDate, "yyyy-MM-dd");
        } else {
            try {
                currentStartDate = HRDateTimeUtils.parseDate(currentStartDateStr);
            } catch (ParseException ex) {
                LOGGER.error(ex);
                return;
            }
        }
        //当前生效数据为空，跳出
        if (currentStartDate == null) {
            return;
        }
        //当前变更生效日期不得早于当前生效日期
        if (effStartDate.getTime() < currentStartDate.getTime()) {
            // The comparison is strict: a date equal to the current version's start passes, one
            // millisecond earlier fails.
            addErrorMessage(getDataEntities()[0], String.format(ResManager
                    .loadKDString("变更生效日期不允许早于当前生效数据版本的生效日期：%s。", "HisLineTimeTplValidator_08", "hrmp-hbp-opplugin"),
                    currentStartDateStr));
        }
    }

    /**
     * 校验生效日期是否晚于个性化维度基准生效日期
     */
    private void validatePersonalDate(Date effStartDate) {
        DynamicObject dataEntity = getDataEntities()[0].getDataEntity();
        // Looks up the personalized-data date for this entity and boid; null means no personalized
        // data, so the check passes.
        Date personalDate = HisPersonalCommonService.getInstance().queryPersonalDate(dataEntity.getDataEntityType().getName(), dataEntity.get("boid"));
        if (personalDate == null) {
            return;
        }
        // Strict comparison, so an effective date on exactly the personalized-data date is
        // allowed.
        if (effStartDate.getTime() < personalDate.getTime()) {
            addErrorMessage(getDataEntities()[0], String.format(ResManager
                            .loadKDString("生效日期不能早于维护个性化数据的日期：%s。", "HisLineTimeTplValidator_09", "hrmp-hbp-opplugin"),
                    new SimpleDateFormat("yyyy-MM-dd").format(personalDate)));
        }
    }

    /**
     * 历史删除操作校验
     */
    private void validateDeleteHisOp() {
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        for (ExtendedDataEntity dy : dataCol) {
            // Every row whose datastatus is not the temporary-status value gets an error, so only
            // draft versions can be deleted.
            String dataStatus = dy.getDataEntity().getString("datastatus");
            if (!HRStringUtils.equals(dataStatus, EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue())) {
                addErrorMessage(dy,
                        ResManager.loadKDString("只允许删除“暂存”状态的数据版本。", "HisLineTimeTplValidator_01", "hrmp-hbp-opplugin"));
            }
        }
    }

    /**
     * 历史确认变更操作校验
     */
    private void validateConfirmChangeOp(Set<Long> noNeedValidateInit) {
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        for (ExtendedDataEntity dy : dataCol) {
            String dataStatus = dy.getDataEntity().getString("datastatus");
            // A missing status is treated as temporary, so a row with no datastatus passes this
            // check.
            dataStatus = Optional.ofNullable(dataStatus).orElseGet(EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP::getValue);
            if (!HRStringUtils.equals(dataStatus, EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue())) {
                addErrorMessage(dy,
                        ResManager.loadKDString("仅支持将“暂存”状态数据版本确认变更。", "HisLineTimeTplValidator_02", "hrmp-hbp-opplugin"));
                // The primary key is recorded only when it is non-empty, so the later
                // initialization check skips this already-rejected row.
                Object pkId = dy.getBillPkId();
                if (!HRObjectUtils.isEmpty(pkId)) {
                    noNeedValidateInit.add(HRLongValueParseService.getInstance().parseLong(pkId));
                }

            }
        }
    }

    /**
     * 反审核前校验是否为启用状态
     */
    private void validateUnAuditDataOp() {
        ExtendedDataEntity[] dataCol = this.getDataEntities();

        // Properties are read from the first row's type, and rows are assumed to share one type;
        // if that type lacks a status or enable field, the check is skipped.
        DataEntityPropertyCollection properties = dataCol[0].getDataEntity().getDataEntityType().getProperties();
        if (!properties.containsKey("status") || !properties.containsKey("enable")) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataCol) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            String status = dynamicObject.getString("status");
            String enable = dynamicObject.getString("enable");
            // A row is rejected only when it is both audited (status "C") and enabled ("1").
            if (HRStringUtils.equals(status, "C") && HRStringUtils.equals(enable, "1")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已启用，不允许反审核。", "HisLineTimeTplValidator_06", "hrmp-hbp-opplugin"));
            }
        }
    }

    /**
     * 批量禁用-禁用状态判断
     */
    private boolean validateIsDisableDataOp() {
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        // Batches and empty selections return true unchecked, so the date checks still run for
        // them.
        if (dataCol == null || dataCol.length != 1) {
            //仅对单条数据做校验
            return true;
        }
        ExtendedDataEntity dataEntity = dataCol[0];
        String entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        //禁用操作，从页面选字段传入
        String pageEnable = dynamicObject.getString("enable");
        // Reads the stored enable value of the record whose key equals the page row's boid.
        DynamicObject dy = serviceHelper.queryOne("enable", dynamicObject.getLong("boid"));
        String enable = dy.getString("enable");
        // The row is already disabled when the stored value is "0" but the page value is not. If
        // the page also shows "0", it passes. Returning false stops the later date checks.
        if ("0".equals(enable) && !"0".equals(pageEnable)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("数据已为禁用状态。",
                    "HisLineTimeTplValidator_11", "hrmp-hbp-opplugin"));
            return false;
        }

        return true;
    }

    /**
     * 启用状态判断
     */
    private void validateIsEnableDataOp() {
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        if (dataCol == null || dataCol.length == 0) {
            return;
        }

        // Keyed by boid, so when the same boid is selected twice, the map keeps only the last row.
        Set<Long> boIdSet = new HashSet<>(dataCol.length);
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataCol.length);
        for (ExtendedDataEntity dataEntity : dataCol) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long boId = dynamicObject.getLong("boid");
            boIdSet.add(boId);
            dataEntityMap.put(boId, dataEntity);
        }

        if (boIdSet == null || boIdSet.size() == 0) {
            return;
        }

        String entityNumber = dataCol[0].getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter qFilter = new QFilter("boid", "in", boIdSet);
        // Only the current version of each business object is read, so there is one stored row per
        // distinct boid.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '1');
        DynamicObject[] dynamicObjects = serviceHelper.query("boid,enable", new QFilter[]{qFilter, isCurrentFilter});
        // A count mismatch throws instead of adding a per-row error, which aborts the whole
        // operation. Two rows sharing a boid, or a boid with no current version, both cause it.
        if (dynamicObjects == null || dynamicObjects.length != dataCol.length) {
            throw new KDBizException(ResManager.loadKDString("所选数据条数与数据库中BO数据条数不相同。",
                    "HisLineTimeTplValidator_13", "hrmp-hbp-opplugin"));
        }

        for (DynamicObject dy : dynamicObjects) {
            String enable = dy.getString("enable");
            Long boId = dy.getLong("boid");
            // An error is attached to the selected row whose boid matches a current version that
            // is already enabled.
            if ("1".equals(enable)) {
                ExtendedDataEntity dataEntity = dataEntityMap.get(boId);
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已为启用状态。",
                        "HisLineTimeTplValidator_12", "hrmp-hbp-opplugin"));
            }
        }
    }

    /**
     * 批量禁用生效日期判断
     */
    private void validateDisableDataOp(boolean setDisableDate, Date disableDate) {
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        // When a disable date was supplied, today stays the current instant; when none was, it is
        // truncated to midnight below.
        Date today = new Date();
        //没有设置禁用日期，禁用日期=今天
        if(disableDate == null){
            long current = System.currentTimeMillis();
            // Rounds now down to local midnight using the raw zone offset. Example: with an offset
            // of 28,800,000 ms, (current + offset) % 86,400,000 is the time elapsed since local
            // midnight, and subtracting it from current gives midnight. Daylight saving is not
            // considered.
            long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
            today = new Date(dayTime);
        }

        //禁用暂存状态的数据时，不校验
        for (ExtendedDataEntity dataEntity : dataCol) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Date effStartDate = dynamicObject.getDate("bsed");
            // Draft rows and rows without an effective start date are skipped.
            if (EnumHisDataVersionStatus.TEMP.getStatus().equals(dynamicObject.getString("datastatus"))
                    || effStartDate == null) {
                continue;
            }
            //未设置禁用日期时：待生效的数据使用默认的日期等于生效日期，否则，使用服务器当前日期
            if (!setDisableDate || disableDate == null) {
                if (HRStringUtils.equals(dynamicObject.getString("datastatus"),
                        EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus())) {
                    disableDate = dynamicObject.getDate("bsed");
                } else {
                    disableDate = today;
                }
            }
            //禁用生效日期不能早于数据的生效日期
            if (disableDate.getTime() < effStartDate.getTime()) {
                if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()
                        .equals(dynamicObject.getString("datastatus"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "禁用失败，禁用日期早于此数据的生效日期：%s。", "HisLineTimeTplValidator_05",
                                    "hrmp-hbp-opplugin"),
                            HRDateTimeUtils.format(effStartDate, "yyyy-MM-dd")));
                } else {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "禁用失败，禁用日期早于此数据的当前生效中数据版本的生效日期：%s。",
                                    "HisLineTimeTplValidator_04", "hrmp-hbp-opplugin"),
                            HRDateTimeUtils.format(effStartDate, "yyyy-MM-dd")));
                }
            } else {//禁用生效日期不能早于数据的个性化维度维护日期
                // When the disable date is not earlier, the row's effective start date is compared
                // with the personalized-data date; if there is no such date, the row passes.
                Date personalDate = HisPersonalCommonService.getInstance().queryPersonalDate(dynamicObject.getDataEntityType().getName(), dynamicObject.get("boid"));
                if (personalDate == null) {
                    continue;
                }
                if (effStartDate.getTime() < personalDate.getTime()) {
                    addErrorMessage(dataEntity, String.format(ResManager
                                    .loadKDString("禁用日期不能早于维护个性化数据的日期：%s。", "HisLineTimeTplValidator_10",
                                            "hrmp-hbp-opplugin"),
                            new SimpleDateFormat("yyyy-MM-dd").format(personalDate)));
                }
            }
        }
    }

    /**
     * 批量禁用禁用日期校验
     */
    private void validateAlreadyDisabled(final boolean setDisableDate, final Date disableDate) {
        // Runs only when a disable date was given and parsed.
        if (!setDisableDate || disableDate == null) {
            // 未设禁用日期时，不做校验。
            return;
        }
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        // The entity name comes from the first row, so all rows are assumed to share one entity
        // type.
        String entityNum = dataCol[0].getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        // A set, so repeated boids are queried once.
        Set<Object> ids = Arrays.stream(dataCol).map(data -> data.getDataEntity().get("boid")).collect(Collectors.toSet());
        // 获取所有BOID
        QFilter boIdQFilter = new QFilter("boid", "in", ids);
        // 获取数据的数据状态为 待生效/生效中 的数据
        QFilter dataStatusQFilter = new QFilter("datastatus", "in", Stream.of(
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus())
                .collect(Collectors.toSet()));
        // Evaluates as (bsed <= date AND bsled >= date) OR bsed >= date. This selects versions
        // that cover the disable date or start on or after it. The array entries are ANDed with
        // the boid and status filters.
        QFilter dateQFilter = new QFilter("bsed", "<=", disableDate)
                .and(new QFilter("bsled", ">=", disableDate)) //生效日期<=禁用日期，结束日期>=禁用日期
                .or(new QFilter("bsed", ">=", disableDate)); //或者 生效日期>=禁用日期
        // 获取数据中启用状态值不包含“启用”的数据
        Map<Long, Set<String>> boIdToEnableMap = Maps.newHashMapWithExpectedSize(16);
        // The try-with-resources closes the dataset even if reading a row fails.
        try (DataSet dataset = helper.queryDataSet(this.getClass().getName() + ".validateFutureDisable",
                "boid, enable", new QFilter[]{boIdQFilter, dateQFilter, dataStatusQFilter})) {
            for (Row row : dataset) {
                Long boId = row.getLong("boid");
                // Collects every enable value found for each boid across the matching versions.
                Set<String> enableSet = boIdToEnableMap.getOrDefault(boId, Sets.newHashSetWithExpectedSize(16));
                enableSet.add(row.getString("enable"));
                boIdToEnableMap.putIfAbsent(boId, enableSet);
            }
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        final String disableDateStr = format.format(disableDate);
        for (ExtendedDataEntity data : dataCol) {
            Set<String> enables = boIdToEnableMap.get(data.getDataEntity().getLong("boid"));
            // A row fails when matching versions exist and none of them is enabled ("1"). Example:
            // if every to-be-effective or in-effect version covering or after the date has enable
            // "0", the data is already disabled from then on. A boid with no matching version
            // passes.
            if (enables != null && !enables.contains("1")) {
                addErrorMessage(data, String.format(ResManager.loadKDString("数据在%s之后已为“禁用”状态。",
                        "HisLineTimeTplValidator_07", "hrmp-hbp-opplugin"), disableDateStr));
            }
        }
    }

    /**
     * For each row, HisInitValidateService checks entity name, boid, type and operation; any
     * non-empty message it returns becomes that row's error.
     */
    private void validInitNoComplete(String operation, Set<Long> noNeedValidateInit) {
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        if (dataCol == null || dataCol.length == 0) {
            return;
        }
        IDataEntityType dataEntityType = dataCol[0].getDataEntity().getDataEntityType();
        String entityNumber = dataEntityType.getName();
        for (ExtendedDataEntity data : dataCol) {
            // Rows whose primary key is in the skip set already failed the confirm-change status
            // check; a null set means every row is checked.
            Long id = HRLongValueParseService.getInstance().parseLong(data.getBillPkId());
            if (noNeedValidateInit != null && noNeedValidateInit.contains(id)) {
                continue;
            }
            Long boId = HRLongValueParseService.getInstance().parseLong(data.getValue("boid"));
            String errorMsg = HisInitValidateService.getInstance().validInitNoComplete(entityNumber, boId, dataEntityType, operation);
            if (StringUtils.isNotEmpty(errorMsg)) {
                addErrorMessage(data, errorMsg);
            }
        }
    }
}
