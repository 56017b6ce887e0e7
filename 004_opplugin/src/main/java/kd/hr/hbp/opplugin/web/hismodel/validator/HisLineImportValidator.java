/*
 * Validates the rows of a batch import into a history-versioned entity before the operation saves
 * them. validate may first force the bill number from an option variable. Then, only when an
 * import type is set, it runs fixed steps in order: mark new rows as current for "overridenew",
 * find personalized rows and check their start dates, replace rows loaded from the database with
 * temporary-version copies, and finally check start dates against pending versions and the current
 * version. The sets of new primary keys and personalized ids built early are passed to the later
 * checks so those rows are skipped there.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.domain.util.HisLineOpUtil;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 历史数据批量导入校验
 *
 */
public class HisLineImportValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(HisLineImportValidator.class);

    /**
     * Raw JSON text whose "updatetype" key is read by validateImportPolicy; it may be blank, in
     * which case the per-user cache value is used instead.
     */
    private final String extParam;

    /**
     * 构造方法
     *
     * @param extParam String
     */
    public HisLineImportValidator(String extParam) {
        this.extParam = extParam;
    }

    @Override
    public void validate() {
        // When the option carries a number code, only the first data entity gets it written into
        // its bill-number field; the other entities are not touched.
        String hisCurrentNumberCode = this.getOption().getVariableValue("hisCurrentNumberCode", null);
        if (HRStringUtils.isNotEmpty(hisCurrentNumberCode)) {
            //获取实体类型
            IDataEntityType dataEntityType = this.getDataEntities()[0]
                    .getDataEntity()
                    .getDataEntityType();
            //  取编号字段
            String numberField = ((BillEntityType) dataEntityType).getBillNo();
            //获取编号字段的序数
            int numberIndex = dataEntityType.getProperties().get(numberField).getOrdinal();
            //获取当前用户导入的编号是否已改变
            String numberFieldChanged = this.getOption().getVariableValue("hisCurrentNumberCodeIsChanged");
            //设置编号
            this.getDataEntities()[0].getDataEntity().set(numberField, hisCurrentNumberCode);
            //将当前编号改变状态设置成false
            if (HRStringUtils.equals(numberFieldChanged, "false")) {
                // Clears the biz-changed flag at the number field's ordinal, so writing the number
                // above is not treated as a user edit when the option reports it unchanged.
                this.getDataEntities()[0].getDataEntity().getDataEntityState().setBizChanged(numberIndex, false);
            }
        }

        // Without an import type none of the history checks or the copy step run.
        String importType = getOption().getVariableValue("importtype", null);
        if (HRStringUtils.isEmpty(importType)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // Filled only for "overridenew" imports; both start-date checks skip the rows whose keys
        // end up here.
        Set<Object> newDataPks = Sets.newHashSetWithExpectedSize(16);
        handleNewDataForOverrideNewImport(importType, newDataPks);
        //个性化数据不进行后续的策略校验、生效日期校验、从原始数据中复制数据
        Set<Object> personDataIds = validatePersonal(importType);
        copyDataForImport(importType);
        validateImportPolicy(importType, newDataPks, personDataIds);
        validateEffStartDate(importType, newDataPks, personDataIds);
        LOGGER.info("hisImport_HisLineImportValidator, operate: {}, time: {}, dataCount: {}", getOperateKey(), System.currentTimeMillis() - startTime, this.dataEntities.length);
    }

    /**
     * 处理导入方式为overridenew类型下的数据，新增的条码数据手动把是否当前版本置位‘是’
     *
     * @param importType
     * @param newDataPks
     */
    private void handleNewDataForOverrideNewImport(String importType, Set<Object> newDataPks) {
        // 如果导入方式不是overridenew类型，无需处理单据是否最新版本字段
        if (!"overridenew".equals(importType)) {
            return;
        }
        // 若为新增条码，手动把是否当前版本置位‘是’
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // A row not loaded from the database is a new barcode with no stored history, so it is
            // marked as the current version.
            if (!data.getDataEntityState().getFromDatabase()) {
                data.set("iscurrentversion", true);
                newDataPks.add(data.getPkValue());
            }
        }
    }

    /**
     * 批量导入校验，将数据库中的原始数据复制到状态为新的数据对象
     *
     * @param importType
     */
    private void copyDataForImport(String importType) {
        // New and delete imports have no stored row to copy from.
        if (isNewOrDel(importType)) {
            return;
        }
        DataEntityPropertyCollection properties = this.getDataEntities()[0].getDataEntity().getDataEntityType().getProperties();
        boolean hasStatus = HisModelImportUtil.hasStatus(properties);
        boolean hasEnable = HisModelImportUtil.hasEnable(properties);

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        IDataEntityType dataEntityType = dataEntities[0].getDataEntity().getDataEntityType();
        String entityNumber = dataEntityType.getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        IHRAppCache ihrAppCache = HRAppCache.get("hbp");
        // The cache key combines the entity number with an import-specific suffix; on a miss the
        // audit need is computed from the entity type but not written back here.
        String cacheKey = String.format("HisImportNeedAudit_%s_%s", entityNumber, HisModelImportUtil.getImportCacheKeySuffix());
        Boolean needAudit = ihrAppCache.get(cacheKey, Boolean.class);
        if (needAudit == null) {
            needAudit = HisModelEditAuditTool.getNeedAuditForOp(dataEntityType);
        }

        // 原始数据使用状态
        Map<Object, String> enableMap = new HashMap<>(0);
        // 原始数据单据状态
        Map<Object, String> statusMap = new HashMap<>(0);
        // The database is queried only if the entity has an enable or status field; otherwise both
        // maps stay empty and every lookup below returns null.
        if (hasEnable || hasStatus) {
            // 获取原始数据使用状态和单据状态
            Pair<Map<Object, String>, Map<Object, String>> dbEnableAndStatus = HisModelImportUtil.getDbEnableAndStatus(hasStatus, hasEnable, serviceHelper, () -> Arrays.stream(dataEntities).map(item -> item.getValue("id")).collect(Collectors.toSet()));
            enableMap = dbEnableAndStatus.getLeft();
            statusMap = dbEnableAndStatus.getRight();
        }

        // 不可复制的场景：
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject curDyn = extendedDataEntity.getDataEntity();
            boolean isUpd = curDyn.getDataEntityState().getFromDatabase();
            if (isUpd) {
                // Stored values come from the maps, imported values from the row. Example: stored
                // status "C" and stored enable "1", imported status "A" and enable "10", with
                // audit needed: the first message is raised.
                boolean isAudited = hasStatus && HRStringUtils.equals("C", MapUtils.getString(statusMap, curDyn.get("id")));
                boolean nonEnabling = hasEnable && !HRStringUtils.equals("10", MapUtils.getString(enableMap, curDyn.get("id")));
                // isAudited needs a status field and nonEnabling needs an enable field, so these
                // errors only arise when the entity has both.
                if (isAudited && nonEnabling) {
                    String curDynStatus = curDyn.getString("status");
                    String curDynEnable = curDyn.getString("enable");
                    // 单据状态为暂存或创建
                    boolean curNonAudited = StringUtils.equals(curDynStatus, "A") || StringUtils.equals(curDynStatus, "B");
                    // 历史模型支持审核且编辑要审核的情况才做此项校验
                    if (needAudit && curNonAudited) {
                        // 增加此判断是为了区分进入此条件的两个场景：1>使用状态为使用中，2>使用状态为待启用
                        if (StringUtils.equals(curDynEnable, "10")) {
                            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已记录历史，不允许变更数据状态，且不允许变更使用状态为“待启用”。", "HisNonLineImportValidator_2", "hrmp-hbp-opplugin"));
                        } else {
                            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已记录历史，不允许变更数据状态。", "HisNonLineImportValidator_3", "hrmp-hbp-opplugin"));
                        }
                    } else if (StringUtils.equals(curDynEnable, "10")) {
                        this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已记录历史，不允许变更使用状态为“待启用”。", "HisNonLineImportValidator_4", "hrmp-hbp-opplugin"));
                    }
                }
            }
        }

        // Second pass: replace each row loaded from the database with a copy of its stored data,
        // skipping personalized rows.
        boolean isBaseDataCtrl = this.isBdBaseData();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            if (data.getDataEntityState().getFromDatabase()) {
                // 个性化数据不是原始数据
                if (isBaseDataCtrl) {
                    Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "useorg");
                    Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "createorg");
                    // A row counts as personalized when masterid and the primary key are non-zero
                    // and the use org is non-zero and differs from the create org. Example: create
                    // org 100, use org 200 means skipped; use org 100 means copied.
                    if (data.getLong("masterid") != 0 && data.getPkValue() != null
                            && (Long) data.getPkValue() != 0 && !useOrgId.equals(0L)
                            && !createOrgId.equals(useOrgId)) {
                        continue;
                    }
                }

                // 不复制的字段：失效日期、版本号、版本来源
                Set<String> ignoreFields = Stream.of("bsled", "hisversion", "versionsource").collect(Collectors.toSet());
                if (hasEnable) {
                    String currentDataEnable = MapUtils.getString(enableMap, data.get("id"));
                    // Rows whose stored enable value is "10" are left uncopied.
                    if (HRStringUtils.equals(currentDataEnable, "10")) {
                        continue;
                    }
                }
                // 复制原始数据，除要忽略的属性进行忽略
                Long boId = data.getLong("boid");
                // With a status field, only rows stored with status "C" are copied; without one,
                // every remaining loaded row is copied. In both cases the copy takes the barcode
                // id as its id.
                if (hasStatus) {
                    if (HRStringUtils.equals("C", MapUtils.getString(statusMap, data.get("id")))) {
                        data = HisLineOpUtil.copyTempVersionDy(getEntityKey(), data, ignoreFields);
                        data.set("id", boId);
                    }
                } else {
                    data = HisLineOpUtil.copyTempVersionDy(getEntityKey(), data, ignoreFields);
                    data.set("id", boId);
                }
                boolean hasMasterId = properties.containsKey("masterid");
                if (isBaseDataCtrl && hasMasterId) {
                    // For base-data-controlled entities the master id follows the barcode id of
                    // the copy.
                    data.set("masterid", boId);
                }
                // The copy replaces the entity held by the extended entity, so the later checks
                // and the save see the copy.
                dataEntity.setDataEntity(data);
            }
        }
    }

    /**
     * 批量导入校验个性化
     *
     * @param importType
     * @return 个性化数据单据Id
     */
    private Set<Object> validatePersonal(String importType) {
        // Holds the bill ids of personalized rows; it is returned empty for new or delete imports
        // and for entities without base-data control.
        Set<Object> personDataIds = Sets.newHashSetWithExpectedSize(getDataEntities().length);
        // 1.新增或删除无需基础资料个性化校验
        if (isNewOrDel(importType)) {
            return personDataIds;
        }

        // 2.非基础资料管控无需个性化校验
        boolean isBaseDataCtrl = this.isBdBaseData();
        if (!isBaseDataCtrl) {
            return personDataIds;
        }

        Set<Object> beEffDataIds = Sets.newHashSetWithExpectedSize(getDataEntities().length);
        // The filter both selects personalized rows (same rule as in copyDataForImport) and
        // records which of them have the to-be-effective status.
        List<DynamicObject> personalDataCol = Arrays.stream(getDataEntities()).filter(data -> {
            Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data.getDataEntity(), "useorg");
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data.getDataEntity(), "createorg");
            boolean isPersonal = data.getDataEntity().getLong("masterid") != 0
                    && data.getBillPkId() != null && (Long) data.getBillPkId() != 0
                    && !useOrgId.equals(0L) && !createOrgId.equals(useOrgId);
            if (isPersonal) {
                personDataIds.add(data.getBillPkId());
                if (HRStringUtils.equals(data.getDataEntity().getString("datastatus"),
                        EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus())) {
                    beEffDataIds.add(data.getBillPkId());
                }
            }
            return isPersonal;
        }).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());

        if (personalDataCol.isEmpty()) {
            return personDataIds;
        }
        // The collected list serves only as an emptiness check; the date check works from the two
        // id sets.
        validatePersonalEffStartDate(personDataIds, beEffDataIds);
        return personDataIds;
    }

    private void validatePersonalEffStartDate(Set<Object> personDataIds, Set<Object> beEffDataIds) {
        // Maps each pending row id to its earliest start date ("firstbsed") read from the
        // database; the map is left empty when no row is pending.
        Map<Object, Date> beEffDateMap = Maps.newHashMapWithExpectedSize(beEffDataIds.size());
        if (beEffDataIds.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityKey());
            DynamicObjectCollection beEffDys = helper.queryOriginalCollection("id, firstbsed",
                    new QFilter[]{new QFilter("id", QCP.in, beEffDataIds)});
            for (DynamicObject beEffDy : beEffDys) {
                beEffDateMap.put(beEffDy.get("id"), beEffDy.getDate("firstbsed"));
            }
        }
        long current = System.currentTimeMillis();
        // Today's local midnight as epoch millis, using the raw zone offset. Example: offset
        // 28,800,000 and current 100,000,000 give (128,800,000 % 86,400,000) = 42,400,000, so
        // dayTime = 57,600,000.
        long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (24 * 3600L * 1000L);
        Date today = new Date(dayTime);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            Object billPkId = dataEntity.getBillPkId();
            if (personDataIds.contains(billPkId)) {
                Date date = dataEntity.getDataEntity().getDate("bsed");
                if (beEffDataIds.contains(billPkId)) {
                    Date beEffDate = beEffDateMap.get(billPkId);
                    // 若原始日期为待生效日期，个性化调整的生效日期仅允许填写最早生效日期
                    if (beEffDate != null && (date == null || beEffDate.getTime() != date.getTime())) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "原始数据为“待生效”数据，个性化数据的生效日期仅允许填写最早生效日期：%s", "HisLineImportValidator_04", "hrmp-hbp-opplugin"), format.format(beEffDate)));
                    }
                } else {
                    // 若原始日期为生效中，个性化调整的生效日期仅允许填写当前日期
                    if (date == null || today.getTime() != date.getTime()) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "原始数据为“生效中”数据，个性化数据的生效日期仅允许填写当前日期。", "HisLineImportValidator_03", "hrmp-hbp-opplugin"));
                    }
                }
            }
        }
    }

    /**
     * 批量导入校验（生效日期跟随原始数据）
     *
     * @param importType
     * @param newDataPks
     */
    private void validateEffStartDate(String importType, Set<Object> newDataPks, Set<Object> personDataIds) {
        // 如果导入类型为新建或者删除，则无需对生效日期进行校验
        if (isNewOrDel(importType)) {
            return;
        }
        ExtendedDataEntity[] dataCol = this.getDataEntities();
        // 获取原始数据id
        Set<Object> boIds = Arrays.stream(dataCol).map(data -> data.getValue("boid")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityKey());
        QFilter qFilter = new QFilter("id", QCP.in, boIds);
        DynamicObjectCollection dys = helper.queryOriginalCollection("id, bsed, iscurrentversion, datastatus", new QFilter[]{qFilter});
        Map<Object, Date> currentMap = dys.stream().collect(Collectors.toMap(dy1 -> dy1.get("id"), dy1 -> dy1.getDate("bsed")));
        // 遍历当前页面数据,原始数据变更的生效日期不能小于当前版本
        for (ExtendedDataEntity dy : dataCol) {
            // New barcodes and personalized rows have no stored version to compare with.
            if (newDataPks.contains(dy.getBillPkId()) || personDataIds.contains(dy.getBillPkId())) {
                continue;
            }
            DynamicObject dataEntity = dy.getDataEntity();
            Date currentEffStartDate = currentMap.get(dataEntity.get("boid"));
            // Rows whose barcode has no stored record are skipped.
            if (currentEffStartDate == null) {
                continue;
            }
            // 当前数据为临时版本且为当前版本时跳过校验
            if (EnumHisDataVersionStatus.isTemp(dataEntity.getString("datastatus")) && dataEntity.getBoolean("iscurrentversion")) {
                continue;
            }
            Date effStartDate = (Date) dy.getValue("bsed");
            // 数据库记录的当前有效版本的日期大于修改后的日期
            if (effStartDate != null && currentEffStartDate.getTime() > effStartDate.getTime()) {
                this.addErrorMessage(dy, ResManager.loadKDString("变更生效日期小于系统数据当前生效中数据版本的生效日期。", "HisLineImportValidator_01", "hrmp-hbp-opplugin"));
            }
        }
    }

    /**
     * 批量导入校验（按数据策略修改）
     *
     * @param importType
     */
    private void validateImportPolicy(String importType, Set<Object> newDataPks, Set<Object> personDataIds) {
        // 如果导入类型为新建或者删除，在copy前无需对数据库中数据进行校验或copy
        if (isNewOrDel(importType)) {
            return;
        }
        // 更新方式为1时不进行此规则的校验
        String updateType = null;
        // The update type is taken from the JSON parameter first; if that gives nothing, it is
        // read from the cache under a key built from the entity and the current user.
        if (StringUtils.isNotBlank(extParam)) {
            Map extParamMap = SerializationUtils.fromJsonString(this.extParam, Map.class);
            if (!HRMapUtils.isEmpty(extParamMap)) {
                updateType = (String) extParamMap.get("updatetype");
            }
        }
        if (StringUtils.isBlank(updateType)) {
            String entityId = this.getEntityKey();
            IHRAppCache appCache = HRAppCache.get("hbp");
            String cacheKey = String.format("HRHisModelImport_%s_%s_UpdateType", entityId, RequestContext.get().getCurrUserId());
            updateType = appCache.get(cacheKey, String.class);
        }
        if (HRStringUtils.equals(updateType, "1")) {
            return;
        }

        ExtendedDataEntity[] dataCol = this.getDataEntities();
        // Only rows that are not new barcodes are looked up; if every row is new there is nothing
        // to check.
        List<Object> idList = Arrays.stream(dataCol).filter(data -> !newDataPks.contains(data.getBillPkId())).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        if (idList.isEmpty()) {
            return;
        }
        // 获取数据库中该实体里该条码所有待生效数据
        QFilter boIdFilter = new QFilter("boid", QCP.in, idList);
        QFilter statusFilter = new QFilter("datastatus", QCP.equals, EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
        // Pending versions that are not the current version, matched by barcode to the rows' bill
        // ids.
        QFilter versionFilter = new QFilter("iscurrentversion", QCP.equals, '0');
        QFilter[] qFilters = {boIdFilter, statusFilter, versionFilter};

        // 只取条码id、生效日期用于后续比较逻辑
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityKey());
        DynamicObjectCollection hisData = helper.queryOriginalCollection("boid, bsed", qFilters);
        // Groups pending versions by barcode; each row finds its list through its own bill pk id.
        Map<Object, List<DynamicObject>> hisDataMap = hisData.stream().collect(Collectors.groupingBy(data -> data.get("boid")));
        if (hisDataMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dy : dataCol) {
            Date effStartDate = dy.getDataEntity().getDate("bsed");
            List<DynamicObject> hisDataList = hisDataMap.get(dy.getBillPkId());
            // 个性化数据无需校验
            if (hisDataList != null && !hisDataList.isEmpty() && !personDataIds.contains(dy.getBillPkId())) {
                // Example: a pending version starting on day 20 and an imported start on day 15
                // raises the error; an imported start on day 20 does not, because the test is
                // strictly greater.
                if (effStartDate != null && hisDataList.stream().anyMatch(data -> (data.getDate("bsed")).getTime() > effStartDate.getTime())) {
                    this.addErrorMessage(dy, ResManager.loadKDString("已有数据在变更生效日期后存在“待生效”版本，不执行更新操作。", "HisLineImportValidator_02", "hrmp-hbp-opplugin"));
                }
            }
        }
    }


    /**
     * 判断是否为新增或者删除
     *
     * @param importType
     * @return 是否为新增或者删除
     */
    private static boolean isNewOrDel(String importType) {
        // Import types "new" and "delete" skip the copy step and every date and policy check.
        return HRStringUtils.equals("new", importType)
                || HRStringUtils.equals("delete", importType);
    }

    /**
     * 是否是基础资料控件
     *
     * @return boolean
     */
    private boolean isBdBaseData() {
        IHRAppCache cache = HRAppCache.get("hbp");
        String isBdBaseDataKey = String.format("HisImportIsBdBaseData_%s_%s", this.getEntityKey(), HisModelImportUtil.getImportCacheKeySuffix());
        // The cache holds "1" or "0"; on a miss the control check is done against the entity key
        // and is not stored back into the cache.
        String isBdBaseData = cache.get(isBdBaseDataKey, String.class);
        if (HRStringUtils.isEmpty(isBdBaseData)) {
            Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(this.getEntityKey());
            isBdBaseData = isBaseDataCtrl ? "1" : "0";
        }
        return HRStringUtils.equals(isBdBaseData, "1");
    }
}
