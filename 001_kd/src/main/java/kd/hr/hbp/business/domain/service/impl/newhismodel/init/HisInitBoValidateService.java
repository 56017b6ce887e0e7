/*
 * Validates the input for a history-model BO initialisation and groups its records into BOs.
 * initBoValidate first checks the parameter itself and, if that fails, returns a single message.
 * Otherwise buildBoGroupDataAndValidate groups records by their BO group field values. It can then
 * check those values against rows already in the database, and finally runs per-group
 * effective-date and business-field checks. Every check appends messages to one map keyed by
 * record id, which is passed through the private methods, so errors accumulate instead of stopping
 * the run.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisInitBoValidateService {

    /**
     * Held volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance. The class has no other fields, so one shared instance serves all callers.
     */
    private static volatile HisInitBoValidateService service = null;

    private HisInitBoValidateService() {
    }

    /**
     * Lazily creates the singleton. The unsynchronized first check avoids locking once the
     * instance exists, and the second check inside the lock stops two threads that both saw null
     * from creating two instances.
     */
    public static HisInitBoValidateService getInstance() {
        if (service == null) {
            synchronized (HisInitBoValidateService.class) {
                if (service == null) {
                    service = new HisInitBoValidateService();
                }
            }
        }
        return service;
    }

    /**
     * 初始化BO前的参数基础校验
     */
    private String initBoBaseValidate(HisInitBoApiParam hisInitBoApiParam) {
        // Returns the message of the first failing check, or null when the parameter is usable.
        // The checks run in order, so a null parameter never reaches the getters below.
        if (hisInitBoApiParam == null) {
            return ResManager.loadKDString("参数不能为空。", "HisInitBoValidateService_1", "hrmp-hbp-business");
        }
        Set<String> boGroupFields = hisInitBoApiParam.getBoGroupFields();
        if (CollectionUtils.isEmpty(boGroupFields)) {
            return ResManager.loadKDString("参数“BO分组字段”不能为空。", "HisInitBoValidateService_2", "hrmp-hbp-business");
        }
        DynamicObject[] dynamicObjects = hisInitBoApiParam.getDynamicObjects();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return ResManager.loadKDString("参数“动态对象数组”不能为空。", "HisInitBoValidateService_3", "hrmp-hbp-business");
        }
        // Field existence is checked only against the type of the first record, so all records are
        // expected to share one entity type. The first missing field ends the check.
        for (String field : boGroupFields) {
            if (!dynamicObjects[0].getDynamicObjectType().getProperties().containsKey(field)) {
                return String.format(ResManager.loadKDString("参数“BO分组字段：”%s，在该元数据中不存在。", "HisInitBoValidateService_4", "hrmp-hbp-business", field));
            }
        }
        return null;
    }

    public HisInitValidateDataAndError initBoValidate(HisInitBoApiParam hisInitBoApiParam) {
        // 基本验证，参数是否异常
        String baseValidateResult = initBoBaseValidate(hisInitBoApiParam);
        // A failed base check yields a result carrying only that message and no grouped data.
        // Otherwise the three skip flags from the parameter decide which later checks run.
        if (baseValidateResult != null) {
            HisInitValidateDataAndError hisInitValidateDataAndError = new HisInitValidateDataAndError();
            hisInitValidateDataAndError.setBaseValidateResult(baseValidateResult);
            return hisInitValidateDataAndError;
        }
        Set<String> boGroupFields = hisInitBoApiParam.getBoGroupFields();
        DynamicObject[] dynamicObjects = hisInitBoApiParam.getDynamicObjects();
        boolean skipHisFieldValidate = hisInitBoApiParam.isSkipHisFieldValidate();
        boolean skipDbValidate = hisInitBoApiParam.isSkipDbValidate();
        boolean skipBusinessValidate = hisInitBoApiParam.isSkipBusinessValidate();
        return buildBoGroupDataAndValidate(dynamicObjects, boGroupFields, skipDbValidate, skipHisFieldValidate, skipBusinessValidate);
    }

    /**
     * 公共校验和构建BO分组数据
     */
    private HisInitValidateDataAndError buildBoGroupDataAndValidate(DynamicObject[] dynamicObjects, Set<String> boGroupFields, boolean skipDbValidate, boolean skipHisFieldValidate, boolean skipBusinessValidate) {
        // Both maps are filled by the steps below. The linked map keeps ids in the order their
        // first error was recorded.
        Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData = Maps.newHashMapWithExpectedSize(16);
        Map<Long, List<String>> errorMessageListMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // Entity name and type come from the first record. The name selects the table for the
        // database check and the base-data control setting for the business check.
        IDataEntityType dataEntityTypes = dynamicObjects[0].getDataEntityType();
        String entityNumber = dataEntityTypes.getName();
        // This must run first because it builds the groups that every later check walks. Records
        // with a missing or zero id never enter a group, so later checks don't see them.
        commonValidateAndBuildData(mapGroupDyData, errorMessageListMap, dynamicObjects, boGroupFields);
        if (!skipDbValidate) {
            validateUniqueInDb(errorMessageListMap, mapGroupDyData, boGroupFields, entityNumber);
        }
        validateBusinessRule(errorMessageListMap, mapGroupDyData, entityNumber, dataEntityTypes, skipHisFieldValidate, skipBusinessValidate);
        HisInitValidateDataAndError hisInitValidateDataAndError = new HisInitValidateDataAndError();
        // The error map is attached only when some record failed, but the grouped data is returned
        // either way, so callers must consult the errors before using the groups.
        if (!errorMessageListMap.isEmpty()) {
            hisInitValidateDataAndError.setErrorMessageListMap(errorMessageListMap);
        }
        hisInitValidateDataAndError.setData(mapGroupDyData);
        return hisInitValidateDataAndError;
    }

    /**
     * 公共验证
     * ID不能为空，同时BO分组字段也不允许为空
     */
    private void commonValidateAndBuildData(Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData, Map<Long, List<String>> errorMessageListMap,
                                            DynamicObject[] dynamicObjects, Set<String> boGroupFields) {
        // Null array entries are skipped without any error.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject != null) {
                int step = 0;
                Object[] fieldValues = new Object[boGroupFields.size()];
                Long id = dynamicObject.getLong("id");
                // A missing or zero id records an error and leaves the record out of every group.
                if (validateIdNull(id, errorMessageListMap)) {
                    for (String fieldName : boGroupFields) {
                        Object fieldValue = dynamicObject.get(fieldName);
                        // The result is not used. A record whose group value is empty or
                        // multilingual still gets an error, but it is grouped like the rest with
                        // that value in its key.
                        validateNullAndFieldType(id, fieldName, fieldValue, errorMessageListMap);
                        fieldValues[step] = fieldValue;
                        step++;
                    }
                    // Values are stored in the iteration order of boGroupFields, and later code
                    // that reads them by index walks the same set in the same order to line them
                    // up. Records whose keys compare equal share one list; for example, two
                    // versions with code "A" land in one group.
                    BoInitGroupKey boInitGroupKey = new BoInitGroupKey(fieldValues);
                    List<DynamicObject> groupList = mapGroupDyData.get(boInitGroupKey);
                    if (groupList == null) {
                        groupList = Lists.newArrayListWithExpectedSize(10);
                        mapGroupDyData.put(boInitGroupKey, groupList);
                    }
                    groupList.add(dynamicObject);
                }
            }
        }
    }

    private boolean validateIdNull(Long id, Map<Long, List<String>> errorMessageListMap) {
        boolean validateResult = true;
        // Null and zero are treated alike. Errors for all null ids collect under a single null
        // key, and errors for all zero ids under key 0.
        if (id == null || id.longValue() == 0) {
            String errorMessage = String.format(ResManager.loadKDString("ID不能为空。", "HisInitBoValidateService_5", "hrmp-hbp-business"));
            List<String> errorMessageList = errorMessageListMap.get(id);
            if (errorMessageList == null) {
                errorMessageList = Lists.newArrayListWithExpectedSize(10);
                errorMessageListMap.put(id, errorMessageList);
            }
            errorMessageList.add(errorMessage);
            validateResult = false;
        }
        return validateResult;
    }

    /**
     * 基础数据验证，包括空值验证和ILocaleString（多语言字段）验证
     */
    private boolean validateNullAndFieldType(Long id, String fieldName, Object fieldValue, Map<Long, List<String>> errorMessageListMap) {
        boolean validateResult = true;
        if (id == null || id.longValue() == 0) {
            String errorMessage = String.format(ResManager.loadKDString("ID不能为空。", "HisInitBoValidateService_5", "hrmp-hbp-business", fieldName));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        // Each failing condition adds its own message, so one record can collect several errors
        // across several group fields.
        if (fieldValueIsNull(fieldValue)) {
            String errorMessage = String.format(ResManager.loadKDString("BO分组字段：%s，值不能为空。", "HisInitBoValidateService_6", "hrmp-hbp-business", fieldName));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        if (fieldValue instanceof ILocaleString) {
            String errorMessage = String.format(ResManager.loadKDString("BO分组字段不支持多语言字段。", "HisInitBoValidateService_7", "hrmp-hbp-business", fieldName));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        return validateResult;
    }

    /**
     * 判断字段值是否为空值，包括如果是字符串可能是空字符串
     */
    private boolean fieldValueIsNull(Object fieldValue) {
        // Only null and strings that StringUtils.isEmpty accepts count as empty. Values of other
        // types, including numeric zero, are never treated as empty here.
        if (fieldValue == null) {
            return true;
        }
        if (fieldValue instanceof String) {
            if (StringUtils.isEmpty((String) fieldValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验数据是否在数据库中存在
     */
    private void validateUniqueInDb(Map<Long, List<String>> errorMessageListMap, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                    Set<String> boGroupFields, String entityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // One field uses a single IN filter built directly from the keys. Several fields need one
        // IN filter per field, built by buildQFilter.
        if (boGroupFields.size() == 1) {
            String filedName = boGroupFields.iterator().next();
            validateUniqueInDBSingle(boGroupFields, filedName, mapGroupDyData, serviceHelper, errorMessageListMap);
        } else {
            validateUniqueInDBMore(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap);
        }
    }

    /**
     * 单个分组字段时，校验数据库中是否已存在相同数据
     */
    private void validateUniqueInDBSingle(Set<String> boGroupFields, String filedName, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData, HRBaseServiceHelper serviceHelper, Map<Long, List<String>> errorMessageListMap) {
        Set<BoInitGroupKey> boInitGroupKeySet = mapGroupDyData.keySet();
        List<Object> valueList = Lists.newArrayListWithExpectedSize(10);
        for (BoInitGroupKey boInitGroupKey : boInitGroupKeySet) {
            Object[] objectFiledValues = boInitGroupKey.getFieldValues();
            // Only keys holding exactly one value contribute, matching the single-field case, and
            // the query reads just that field.
            if (objectFiledValues != null && objectFiledValues.length == 1) {
                Object objectFiledValue = objectFiledValues[0];
                valueList.add(objectFiledValue);
            }
        }
        QFilter qFilter = new QFilter(filedName, "in", valueList);
        validateRepeatedInDB(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap, new QFilter[]{qFilter}, filedName);
    }

    /**
     * 多个分组字段时，校验数据库中是否已存在相同数据
     */
    private void validateUniqueInDBMore(Set<String> boGroupFields, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData, HRBaseServiceHelper serviceHelper, Map<Long, List<String>> errorMessageListMap) {
        QFilter[] qFilters = buildQFilter(boGroupFields, mapGroupDyData);
        // The selected columns are the group fields joined by commas, so each returned row carries
        // exactly the values compared in validateRepeatedInDB.
        String filedNames = String.join(",", boGroupFields);
        validateRepeatedInDB(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap, qFilters, filedNames);
    }

    /**
     * 校验重复数据
     */
    private void validateRepeatedInDB(Set<String> boGroupFields, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData, HRBaseServiceHelper serviceHelper, Map<Long, List<String>> errorMessageListMap, QFilter[] qFilters, String filedNames) {
        DynamicObject[] dyFromDbs = serviceHelper.query(filedNames, qFilters);
        // No matching row means no duplicate errors are added.
        if (dyFromDbs == null || dyFromDbs.length == 0) {
            return;
        }
        Set<Long> repeatIdSet = Sets.newHashSetWithExpectedSize(16);
        // Each database row is compared with every group, so cost grows with rows times groups.
        // With several fields, each gets its own IN list, so the query can return a row whose
        // combination matches no group: groups (1,"A") and (2,"B") also select a row (1,"B"). The
        // field-by-field comparison here keeps only exact matches.
        for (DynamicObject dyFromDb : dyFromDbs) {
            for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : mapGroupDyData.entrySet()) {
                BoInitGroupKey boInitGroupKey = entry.getKey();
                Object[] objectFiledValues = boInitGroupKey.getFieldValues();
                if (objectFiledValues == null) {
                    continue;
                }
                int i = 0;
                boolean isEqual = false;
                // Comparison stops at the first unequal field, and isEqual ends true only when
                // every field matched.
                for (String filedName : boGroupFields) {
                    Object valueFromDb = objectFiledValues[i];
                    Object value = dyFromDb.get(filedName);
                    isEqual = HisInitCommonService.getInstance().equalsValue(valueFromDb, value);
                    if (!isEqual) {
                        break;
                    }
                    i++;
                }
                // A match flags every record in the group, not just one version. The set keeps
                // each id once even if several rows match.
                if (isEqual) {
                    List<DynamicObject> dynamicObjectList = entry.getValue();
                    repeatIdSet.addAll(
                            dynamicObjectList.stream()
                                    .map(x -> x.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(repeatIdSet)) {
            for (Long id : repeatIdSet) {
                String errorMessage = String.format(ResManager.loadKDString("已存在此数据。", "HisInitBoValidateService_8", "hrmp-hbp-business"));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
    }

    /**
     * 验证业务规则，包括2项，历史字段验证、业务字段验证
     */
    private void validateBusinessRule(Map<Long, List<String>> errorMessageListMap, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData, String entityNumber, IDataEntityType dataEntityTypes, boolean skipHisFieldValidate, boolean skipBusinessValidate) {
        // Looked up once for the entity and reused for every group.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        // 逐组校验
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : mapGroupDyData.entrySet()) {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            // History checks and business checks run per group, independently of each other and of
            // any database errors already recorded.
            if (!skipHisFieldValidate) {
                validateHisField(errorMessageListMap, dynamicObjectList);
            }
            if (!skipBusinessValidate) {
                validateBusinessField(errorMessageListMap, dynamicObjectList, dataEntityTypes, isBaseDataCtrl);
            }
        }
    }

    private void validateHisField(Map<Long, List<String>> errorMessageListMap, List<DynamicObject> dynamicObjectList) {
        // A missing or repeated effective date, or a filled expiry date, stops here. So the sort
        // and date comparison below only see groups whose bsed values are all present and
        // distinct.
        boolean needValidateMore = validateEffDataNullAndRepeat(errorMessageListMap, dynamicObjectList);
        if (!needValidateMore) {
            return;
        }
        DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
        // toArray copies into dynamicObjects, which already has the right length, and returns that
        // same array, so the sort reorders dynamicObjects. Element 0 is then taken as the first
        // version.
        SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjectList.toArray(dynamicObjects));
        Date firstEffStartDate = dynamicObjects[0].getDate("bsed");
        // 获取租户系统时区时间
        Date today = HRDateTimeUtils.getSysTimeZoneToday();
        // Only the first version is compared with today in the system time zone, and only that
        // version's id gets the error. A first date equal to today passes.
        if (firstEffStartDate.getTime() > today.getTime()) {
            String errorMessage = String.format(ResManager.loadKDString("最早生效版本的生效日期不允许大于当前日期。", "HisInitBoValidateService_12", "hrmp-hbp-business"));
            Long id = dynamicObjects[0].getLong("id");
            buildErrorMessage(errorMessageListMap, id, errorMessage);
        }
    }

    private void validateBusinessField(Map<Long, List<String>> errorMessageListMap, List<DynamicObject> dynamicObjectList, IDataEntityType dataEntityTypes, boolean isBaseDataCtrl) {
        // Each optional property is looked up on the entity type once per group, and its rule
        // applies only when the entity has that property.
        boolean hasCreateOrg = dataEntityTypes.getProperties().containsKey("createorg");
        boolean hasCtrlStrategy = dataEntityTypes.getProperties().containsKey("ctrlstrategy");
        boolean hasStatus = dataEntityTypes.getProperties().containsKey("status");
        boolean hasEnable = dataEntityTypes.getProperties().containsKey("enable");
        Set<Long> createOrgSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        Set<String> strategySet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            // 只针对公共业务字段验证
            if (isBaseDataCtrl && hasCreateOrg) {
                DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
                if (createOrg != null) {
                    Long createOrgId = createOrg.getLong("id");
                    createOrgSet.add(createOrgId);
                }
            }
            if (isBaseDataCtrl && hasCtrlStrategy) {
                String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
                // A missing strategy is stored as an empty string and so counts as a distinct
                // value. For example, strategies "1", null, "1" give the set {"1", ""} and flag
                // every version.
                if (ctrlStrategy == null) {
                    ctrlStrategy = "";
                }
                strategySet.add(ctrlStrategy);
            }
            if (hasStatus) {
                String status = dynamicObject.getString("status");
                // An empty status passes, and any filled value other than "C" is rejected.
                if (StringUtils.isNotEmpty(status) && !"C".equals(status)) {
                    String errorMessage = String.format(ResManager.loadKDString("数据状态若填写，则必须是“已审核”。", "HisInitBoValidateService_13", "hrmp-hbp-business"));
                    buildErrorMessage(errorMessageListMap, id, errorMessage);
                }
            }
            if (hasEnable) {
                String enable = dynamicObject.getString("enable");
                // An empty value is allowed; a filled one must be "1" or "0".
                if (StringUtils.isNotEmpty(enable) && !"1".equals(enable) && !"0".equals(enable)) {
                    String errorMessage = String.format(ResManager.loadKDString("使用状态若填写，则必须是“启用”或“禁用”。", "HisInitBoValidateService_14", "hrmp-hbp-business"));
                    buildErrorMessage(errorMessageListMap, id, errorMessage);
                }
            }
        }
        // More than one distinct value means the versions disagree, and the message is added to
        // every record of the group. For example, orgs 100 and 200 flag all versions.
        if (createOrgSet.size() > 1) {
            String errorMessage = String.format(ResManager.loadKDString("同一BO所有版本的“创建组织”字段值必须相同。", "HisInitBoValidateService_15", "hrmp-hbp-business"));
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
        if (strategySet.size() > 1) {
            String errorMessage = String.format(ResManager.loadKDString("同一BO所有版本的“控制策略”字段值必须相同。", "HisInitBoValidateService_16", "hrmp-hbp-business"));
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
    }

    /**
     * 校验生效日期为空、生效日期重复以及失效日期已填写的情况
     *
     * @param errorMessageListMap 错误信息集合
     * @param dynamicObjectList   动态对象集合
     * @return 是否需要继续校验其他元素，如果不能则说明有一些重大错误
     */
    private boolean validateEffDataNullAndRepeat(Map<Long, List<String>> errorMessageListMap, List<DynamicObject> dynamicObjectList) {
        // Dates are compared as epoch milliseconds, so two dates repeat only when their times
        // match exactly.
        Set<Long> effDateSet = Sets.newHashSetWithExpectedSize(16);
        boolean needValidateMore = true;
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            Date startDate = dynamicObject.getDate("bsed");
            // The first record with a given date is accepted and each later one gets the repeat
            // error. Either error makes the method return false, which tells validateHisField to
            // stop before sorting.
            if (startDate == null) {
                String errorMessage = String.format(ResManager.loadKDString("生效时间不允许为空。", "HisInitBoValidateService_9", "hrmp-hbp-business"));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
                needValidateMore = false;
            } else if (effDateSet.contains(startDate.getTime())) {
                String errorMessage = String.format(ResManager.loadKDString("生效日期不允许重复。", "HisInitBoValidateService_10", "hrmp-hbp-business"));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
                needValidateMore = false;
            } else {
                effDateSet.add(startDate.getTime());
            }
            // A filled expiry date is an error regardless of the effective date result.
            Date endDate = dynamicObject.getDate("bsled");
            if (endDate != null) {
                String errorMessage = String.format(ResManager.loadKDString("不允许填写失效日期。", "HisInitBoValidateService_11", "hrmp-hbp-business"));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
                needValidateMore = false;
            }
        }
        return needValidateMore;
    }

    /**
     * 构建错误信息
     */
    private void buildErrorMessage(Map<Long, List<String>> errorMessageListMap, Long id, String errorMessage) {
        // The list is created lazily, so an id appears in the map only once it has a message.
        // Messages accumulate in call order.
        List<String> errorMessageList = errorMessageListMap.get(id);
        if (errorMessageList == null) {
            errorMessageList = Lists.newArrayListWithExpectedSize(10);
            errorMessageListMap.put(id, errorMessageList);
        }
        errorMessageList.add(errorMessage);
    }

    /**
     * 构建查询参数
     */
    private QFilter[] buildQFilter(Set<String> boGroupFields, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData) {
        // Collects, per field, the value at that field's index in each key, giving one IN list per
        // field. Keys whose length differs from the field count are skipped. For example, fields
        // {org, code} and keys (1,"A"), (2,"B") give org in [1,2] and code in ["A","B"].
        Set<BoInitGroupKey> keys = mapGroupDyData.keySet();
        Map<String, List<Object>> mapFiledNameAndValues = Maps.newHashMapWithExpectedSize(boGroupFields.size());
        for (BoInitGroupKey boInitGroupKey : keys) {
            Object[] fieldValues = boInitGroupKey.getFieldValues();
            if (fieldValues != null && boGroupFields.size() == fieldValues.length) {
                int i = 0;
                for (String filedName : boGroupFields) {
                    List<Object> filedValueList = mapFiledNameAndValues.get(filedName);
                    if (filedValueList == null) {
                        filedValueList = Lists.newArrayListWithCapacity(mapGroupDyData.size());
                        mapFiledNameAndValues.put(filedName, filedValueList);
                    }
                    filedValueList.add(fieldValues[i]);
                    i++;
                }
            }
        }
        // Filter order follows the map, not the field set. These filters only narrow the rows
        // read; exact tuple matching happens in validateRepeatedInDB.
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(boGroupFields.size());
        for (Map.Entry<String, List<Object>> entry : mapFiledNameAndValues.entrySet()) {
            QFilter qFilter = new QFilter(entry.getKey(), "in", entry.getValue());
            qFilterList.add(qFilter);
        }
        return qFilterList.toArray(new QFilter[qFilterList.size()]);
    }

}
