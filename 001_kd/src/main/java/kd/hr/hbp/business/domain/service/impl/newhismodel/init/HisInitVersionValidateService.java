/*
 * Checks a batch of dynamic objects that are to be loaded as historical versions of existing
 * business objects (BOs), and reports error messages keyed by object id. initVersionValidate first
 * checks the parameter. It then groups the objects by the values of the BO grouping fields, looks
 * up the current, effecting database version for each group, and runs date-chain and
 * business-field checks on each group. Every step appends to one shared map from id to messages.
 * The grouped data and the matched current versions are returned with those errors. The lookup
 * must run before the business checks, because those checks are skipped entirely unless at least
 * one group matched a current version.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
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
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Lazily created singleton with no state besides the instance itself; each method works only on
 * the arguments it receives.
 */
public class HisInitVersionValidateService {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile HisInitVersionValidateService service = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private HisInitVersionValidateService() {
    }

    public static HisInitVersionValidateService getInstance() {
        // The outer check avoids taking the lock once the instance exists; the inner one, under
        // the lock, stops two threads that both saw null from each creating an instance.
        if (service == null) {
            synchronized (HisInitVersionValidateService.class) {
                if (service == null) {
                    service = new HisInitVersionValidateService();
                }
            }
        }
        return service;
    }


    /**
     * The result carries either only the base validation message, or the grouped data, the matched
     * current versions and any per-id errors, so callers must look at the base message first.
     */
    public HisInitVersionValidateDataAndError initVersionValidate(HisInitVersionApiParam hisInitVersionApiParam) {
        String baseValidateResult = initBaseValidate(hisInitVersionApiParam);
        if (baseValidateResult != null) {
            HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = new HisInitVersionValidateDataAndError();
            hisInitVersionValidateDataAndError.setBaseValidateResult(baseValidateResult);
            return hisInitVersionValidateDataAndError;
        }

        Set<String> boGroupFields = hisInitVersionApiParam.getBoGroupFields();
        DynamicObject[] dynamicObjects = hisInitVersionApiParam.getDynamicObjects();
        // The two skip flags switch off only the date checks and the business-field checks;
        // grouping, the id check and the BO existence check run in every case.
        boolean skipHisFieldValidate = hisInitVersionApiParam.isSkipHisFieldValidate();
        boolean skipBusinessValidate = hisInitVersionApiParam.isSkipBusinessValidate();

        return buildBoGroupDataAndValidate(dynamicObjects, boGroupFields, skipHisFieldValidate,
                skipBusinessValidate, hisInitVersionApiParam.isEffImmediately());
    }

    /**
     * 入参基础校验
     *
     * @param hisInitVersionApiParam
     * @return
     */
    private String initBaseValidate(HisInitVersionApiParam hisInitVersionApiParam) {
        // Returns the first problem found as a localized message, or null when the parameter can
        // be processed; later steps rely on this for a non-empty field set and array.
        if (hisInitVersionApiParam == null) {
            return ResManager.loadKDString("参数不能为空。", "HisInitVersionValidateService_1", "hrmp-hbp-business", new Object[0]);
        }
        Set<String> boGroupFields = hisInitVersionApiParam.getBoGroupFields();
        if (CollectionUtils.isEmpty(boGroupFields)) {
            return ResManager.loadKDString("参数“BO分组字段”不能为空。", "HisInitVersionValidateService_2", "hrmp-hbp-business", new Object[0]);
        }
        DynamicObject[] dynamicObjects = hisInitVersionApiParam.getDynamicObjects();
        // Rejecting an empty array here guarantees that index 0, read below and in
        // buildBoGroupDataAndValidate, exists.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return ResManager.loadKDString("参数“动态对象数组”不能为空。", "HisInitVersionValidateService_3", "hrmp-hbp-business", new Object[0]);
        }
        // Field names are checked only against the properties of the first object's type, so every
        // object in the array is expected to share that type.
        for (String field : boGroupFields) {
            if (!dynamicObjects[0].getDynamicObjectType().getProperties().containsKey(field)) {
                return String.format(ResManager.loadKDString("参数“BO分组字段：”%s，在该元数据中不存在。", "HisInitVersionValidateService_4", "hrmp-hbp-business", new Object[]{field}));
            }
        }
        return null;
    }

    /**
     * 分组构建数据并校验
     *
     * @param dynamicObjects
     * @param boGroupFields
     * @param skipHisFieldValidate
     * @param skipBusinessValidate
     * @param effImmediately
     * @return
     */
    private HisInitVersionValidateDataAndError buildBoGroupDataAndValidate(DynamicObject[] dynamicObjects,
                                                                           Set<String> boGroupFields,
                                                                           boolean skipHisFieldValidate,
                                                                           boolean skipBusinessValidate, boolean effImmediately) {
        // Groups of input objects keyed by their grouping-field values; each list holds the
        // versions meant for one BO.
        Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData = Maps.newHashMapWithExpectedSize(16);
        // A linked map keeps ids in the order they first failed; a null or 0 id is used as a key
        // as well.
        Map<Long, List<String>> errorMessageListMap = Maps.newLinkedHashMapWithExpectedSize(16);

        IDataEntityType dataEntityTypes = dynamicObjects[0].getDataEntityType();
        String entityNumber = dataEntityTypes.getName();
        // Decides whether the existence check looks at the matched BO's initstatus and at its
        // other versions.
        boolean hasInitStatusFiled = HisCommonService.getInstance()
                .hasInitStatusFiled(dataEntityTypes, entityNumber);
        // 1、公共校验和构建数据
        commonValidateAndBuildData(mapGroupDyData, errorMessageListMap, dynamicObjects, boGroupFields);
        // 2、 是否已存在匹配的BO数据
        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = validateExistBoInDb(errorMessageListMap, mapGroupDyData,
                boGroupFields, entityNumber, hasInitStatusFiled, effImmediately);
        // 3、业务校验
        validateBusinessRule(errorMessageListMap,
                mapGroupDyData,
                entityNumber,
                dataEntityTypes,
                mapCurrentVersion,
                skipHisFieldValidate,
                skipBusinessValidate);
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = new HisInitVersionValidateDataAndError();
        // The error map is attached only when some check recorded a message, so its absence means
        // nothing failed.
        if (!errorMessageListMap.isEmpty()) {
            hisInitVersionValidateDataAndError.setErrorMessageListMap(errorMessageListMap);
        }
        // Data and current versions are set even when errors exist.
        hisInitVersionValidateDataAndError.setData(mapGroupDyData);
        hisInitVersionValidateDataAndError.setMapCurrentVersion(mapCurrentVersion);
        return hisInitVersionValidateDataAndError;
    }

    /**
     * 公共校验和构建数据
     *
     * @param mapGroupDyData
     * @param errorMessageListMap
     * @param dynamicObjects
     * @param boGroupFields
     */
    private void commonValidateAndBuildData(Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                            Map<Long, List<String>> errorMessageListMap,
                                            DynamicObject[] dynamicObjects,
                                            Set<String> boGroupFields) {
        // Null entries are skipped without any message.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject == null) {
                continue;
            }
            // step indexes fieldValues in the iteration order of boGroupFields; the database
            // matching later reads key values in that same order, so the set must stay unchanged
            // between the two passes.
            int step = 0;
            Object[] fieldValues = new Object[boGroupFields.size()];
            Long id = dynamicObject.getLong("id");
            // An object without a usable id gets an error and is left out of every group, so none
            // of the later checks see it.
            if (!validateIdNull(id, errorMessageListMap)) {
                continue;
            }
            for (String fieldName : boGroupFields) {
                Object fieldValue = dynamicObject.get(fieldName);
                // The return value is ignored: an object with an empty or multi-language grouping
                // value is still grouped and still takes part in the database lookup, with its
                // errors already recorded.
                validateNullAndFieldType(id, fieldName, fieldValue, errorMessageListMap);
                fieldValues[step] = fieldValue;
                step++;
            }
            // Objects with equal grouping values share one list; for example, three objects
            // carrying the same values form a single group of three versions.
            BoInitGroupKey boInitGroupKey = new BoInitGroupKey(fieldValues);
            List<DynamicObject> groupList = mapGroupDyData.get(boInitGroupKey);
            if (groupList == null) {
                groupList = Lists.newArrayListWithExpectedSize(10);
                mapGroupDyData.put(boInitGroupKey, groupList);
            }
            groupList.add(dynamicObject);
        }
    }

    /**
     * Returns false when id is null or 0; the message is filed under that same null or 0 key, so
     * all such objects share one error list.
     */
    private boolean validateIdNull(Long id, Map<Long, List<String>> errorMessageListMap) {
        boolean validateResult = true;
        if (id == null || id == 0) {
            String errorMessage = String.format(ResManager.loadKDString("ID不能为空。", "HisInitVersionValidateService_5", "hrmp-hbp-business", new Object[0]));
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
     * All three checks run without stopping, so one value can collect several messages; false is
     * returned when any of them fired.
     */
    private boolean validateNullAndFieldType(Long id, String fieldName, Object fieldValue,
                                             Map<Long, List<String>> errorMessageListMap) {
        boolean validateResult = true;
        //ID字段空校验
        if (id == null || id == 0) {
            String errorMessage = String.format(ResManager.loadKDString("ID不能为空。", "HisInitVersionValidateService_5", "hrmp-hbp-business", new Object[]{fieldName}));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        // 字段空校验
        if (fieldValueIsNull(fieldValue)) {
            String errorMessage = String.format(ResManager.loadKDString("BO分组字段：%s，值不能为空。", "HisInitVersionValidateService_6", "hrmp-hbp-business", new Object[]{fieldName}));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        // 字段类型校验
        if ((fieldValue instanceof ILocaleString)) {
            String errorMessage = String.format(ResManager.loadKDString("BO分组字段不支持多语言字段。", "HisInitVersionValidateService_7", "hrmp-hbp-business", new Object[]{fieldName}));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        return validateResult;
    }

    /**
     * Appends to the list for id, creating it on first use; repeated calls for the same id
     * accumulate messages in call order.
     */
    private void buildErrorMessage(Map<Long, List<String>> errorMessageListMap, Long id, String errorMessage) {
        List<String> errorMessageList = errorMessageListMap.get(id);
        if (errorMessageList == null) {
            errorMessageList = Lists.newArrayListWithExpectedSize(10);
            errorMessageListMap.put(id, errorMessageList);
        }
        errorMessageList.add(errorMessage);
    }

    /**
     * Only null and an empty String count as missing; any other value, including a number 0,
     * counts as present.
     */
    private boolean fieldValueIsNull(Object fieldValue) {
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
     * 是否已存在匹配的BO数据
     *
     * @param errorMessageListMap
     * @param mapGroupDyData
     * @param boGroupFields
     * @param entityNumber
     * @return
     */
    private Map<BoInitGroupKey, DynamicObject> validateExistBoInDb(Map<Long, List<String>> errorMessageListMap,
                                                                   Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                                                   Set<String> boGroupFields,
                                                                   String entityNumber, boolean hasInitStatusFiled, boolean effImmediately) {
        // Returns null when nothing was grouped, for instance when every object lacked an id;
        // validateBusinessRule treats null like an empty map.
        if (MapUtils.isEmpty(mapGroupDyData)) {
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // One grouping field can be matched with one IN filter; several fields need one IN filter
        // each, plus tuple matching afterwards.
        if (boGroupFields.size() == 1) {
            // With one field, the set's only element is the column to filter on.
            String filedName = boGroupFields.iterator().next();
            return validateExistBoInDbSingle(boGroupFields, filedName, mapGroupDyData, serviceHelper, errorMessageListMap, hasInitStatusFiled, effImmediately);
        } else {
            return validateExistBoInDbMore(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap, hasInitStatusFiled, effImmediately);
        }

    }

    private Map<BoInitGroupKey, DynamicObject> validateExistBoInDbSingle(Set<String> boGroupFields,
                                                                         String filedName,
                                                                         Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                                                         HRBaseServiceHelper serviceHelper,
                                                                         Map<Long, List<String>> errorMessageListMap,
                                                                         boolean hasInitStatusFiled, boolean effImmediately) {
        Set<BoInitGroupKey> boInitGroupKeySet = mapGroupDyData.keySet();
        List<Object> valueList = Lists.newArrayListWithExpectedSize(10);
        for (BoInitGroupKey boInitGroupKey : boInitGroupKeySet) {
            Object[] objectFiledValues = boInitGroupKey.getFieldValues();
            // 理论上不会出现长度为空和不为1，上面校验已经防止了
            if (objectFiledValues != null && objectFiledValues.length == 1) {
                Object objectFiledValue = objectFiledValues[0];
                valueList.add(objectFiledValue);
            }
        }
        // Together these select the current, effecting version of every BO whose field value
        // appears in some group; groups keyed by A and B, for example, give field in (A, B).
        QFilter qFilter = new QFilter(filedName, "in", valueList);
        QFilter qFilterCurrent = new QFilter("iscurrentversion", "=", '1');
        QFilter statusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
        return validateExistBoInDb(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap, new QFilter[]{qFilter, qFilterCurrent, statusFilter}, hasInitStatusFiled, effImmediately);
    }

    private Map<BoInitGroupKey, DynamicObject> validateExistBoInDbMore(Set<String> boGroupFields,
                                                                       Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                                                       HRBaseServiceHelper serviceHelper,
                                                                       Map<Long, List<String>> errorMessageListMap,
                                                                       boolean hasInitStatusFiled, boolean effImmediately) {
        // The filters come from buildQFilter; the shared overload below does the exact matching
        // for both the single-field and the multi-field path.
        QFilter[] qFilters = buildQFilter(boGroupFields, mapGroupDyData);
        return validateExistBoInDb(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap, qFilters, hasInitStatusFiled, effImmediately);
    }

    /**
     * 构建QFilter数组：每个BO分组字段构建一个 in 条件（值为各分组中该字段的值），
     * 再加上最新版本、生效中的条件
     *
     * @param boGroupFields
     * @param mapGroupDyData
     * @return
     */
    private QFilter[] buildQFilter(Set<String> boGroupFields, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData) {
        // Each field gets its own independent IN list, so the query can return combinations that
        // no group has: groups (A,1) and (B,2) give field1 in (A,B) and field2 in (1,2), which
        // also matches a row (A,2). The exact-tuple loop in validateExistBoInDb drops such rows.
        Set<BoInitGroupKey> keys = mapGroupDyData.keySet();
        Map<String, List<Object>> mapFiledNameAndValues = Maps.newHashMapWithExpectedSize(boGroupFields.size());
        //按照字段名称，把所有值放入一个list，等会分别放入in条件
        for (BoInitGroupKey boInitGroupKey : keys) {
            Object[] fieldValues = boInitGroupKey.getFieldValues();
            if (fieldValues == null || boGroupFields.size() != fieldValues.length) {
                //理论不会发生，当前面校验已经处理完这种情况
                continue;
            }
            // i walks fieldValues in the same boGroupFields order that was used when the key was
            // built.
            int i = 0;
            for (String filedName : boGroupFields) {
                List<Object> filedValueList = mapFiledNameAndValues.get(filedName);
                if (filedValueList == null) {
                    // Each list gets one entry per group, so a value shared by several groups
                    // appears more than once.
                    filedValueList = Lists.newArrayListWithCapacity(mapGroupDyData.size());
                    mapFiledNameAndValues.put(filedName, filedValueList);
                }
                filedValueList.add(fieldValues[i]);
                i++;
            }
        }
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(boGroupFields.size());
        //为每个字段构建 in 条件进入集合
        for (Map.Entry<String, List<Object>> entry : mapFiledNameAndValues.entrySet()) {
            QFilter qFilter = new QFilter(entry.getKey(), "in", entry.getValue());
            qFilterList.add(qFilter);
        }
        //查询条件：最新版本
        QFilter qFilterCurrent = new QFilter("iscurrentversion", "=", '1');
        qFilterList.add(qFilterCurrent);
        //查询条件：生效中
        QFilter statusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
        qFilterList.add(statusFilter);
        return qFilterList.toArray(new QFilter[qFilterList.size()]);
    }


    /**
     * 查询已存在的BO是否跟传入的BO匹配。
     *
     * @param boGroupFields
     * @param mapGroupDyData
     * @param serviceHelper
     * @param errorMessageListMap
     * @param qFilters
     */
    private Map<BoInitGroupKey, DynamicObject> validateExistBoInDb(Set<String> boGroupFields,
                                                                   Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                                                   HRBaseServiceHelper serviceHelper,
                                                                   Map<Long, List<String>> errorMessageListMap,
                                                                   QFilter[] qFilters, boolean hasInitStatusFiled, boolean effImmediately) {
        // Maps each group key to the database row accepted as its BO's current version; groups
        // with no matching row, or with a rejected init status, are left out of it.
        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = Maps.newHashMapWithExpectedSize(16);
        //数据库中查询出来的最新且生效中的版本
        DynamicObject[] dyFromDbs = serviceHelper.loadDynamicObjectArray(qFilters);
        // When the database has no match at all this returns null rather than an empty map, after
        // recording a "BO not found" error for every group.
        if (dyFromDbs == null || dyFromDbs.length == 0) {
            for (List<DynamicObject> unmatchedList : mapGroupDyData.values()) {
                buildUnMatchedBoError(unmatchedList, errorMessageListMap);
            }
            return null;
        }
        // For each group, the rows are scanned in order and the first one whose grouping fields
        // all equal the key values is taken as the match.
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : mapGroupDyData.entrySet()) {
            BoInitGroupKey boInitGroupKey = entry.getKey();
            List<DynamicObject> dynamicObjectList = entry.getValue();
            Object[] objectFiledValues = boInitGroupKey.getFieldValues();
            if (objectFiledValues == null) {
                continue;
            }
            // The inner loop stops at the first differing field; because boGroupFields is never
            // empty here, at least one comparison sets isEqual for each row.
            boolean isEqual = false;
            DynamicObject matchedDyCurrent = null;
            for (DynamicObject dyFromDb : dyFromDbs) {
                if (dyFromDb == null) {
                    continue;
                }
                int i = 0;
                for (String filedName : boGroupFields) {
                    // valueFromDb here is taken from the group key, while value is read from the
                    // database row; HisInitCommonService.equalsValue decides equality.
                    Object valueFromDb = objectFiledValues[i];
                    Object value = dyFromDb.get(filedName);
                    isEqual = HisInitCommonService.getInstance().equalsValue(valueFromDb, value);
                    if (!isEqual) {
                        break;
                    }
                    i++;
                }
                if (isEqual) {
                    matchedDyCurrent = dyFromDb;
                    break;
                }
            }
            if (matchedDyCurrent == null) {
                //未找到BO数据
                buildUnMatchedBoError(dynamicObjectList, errorMessageListMap);
            } else {
                //数据初始化状态不为“已完成”，那么提示错误
                if (hasInitStatusFiled) {
                    // With an init status field, immediate effect accepts the match whatever its
                    // status. Otherwise only "2" or an empty status is accepted, and any other
                    // value gives every object in the group the unfinished-BO message.
                    String initstatus = matchedDyCurrent.getString("initstatus");
                    if (effImmediately) {
                        mapCurrentVersion.put(boInitGroupKey, matchedDyCurrent);
                        continue;
                    }
                    if ("2".equals(initstatus) || StringUtils.isEmpty(initstatus)) {
                        mapCurrentVersion.put(boInitGroupKey, matchedDyCurrent);
                        continue;
                    }
                    buildBoInitNoCompletedError(dynamicObjectList, errorMessageListMap);
                } else {
                    // Entities without an init status field accept the matched row directly.
                    mapCurrentVersion.put(boInitGroupKey, matchedDyCurrent);
                }
            }
        }
        //有初始化状态字段、不为立即生效的话，再校验是否有初始化未完成的数据版本
        if (hasInitStatusFiled && !effImmediately) {
            // Runs after the loop, so it sees only the groups whose current version was accepted.
            validateVersionInitNoCompleted(mapGroupDyData, mapCurrentVersion, errorMessageListMap, serviceHelper);
        }
        return mapCurrentVersion;
    }

    /**
     * 如果匹配的BO有初始化状态未完成的非最新数据版本，就不能初始化成功
     *
     * @param errorMessageListMap
     */
    private void validateVersionInitNoCompleted(Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                                Map<BoInitGroupKey, DynamicObject> mapCurrentVersion,
                                                Map<Long, List<String>> errorMessageListMap,
                                                HRBaseServiceHelper serviceHelper) {
        // Nothing to check when no group was accepted.
        if (MapUtils.isEmpty(mapCurrentVersion) || MapUtils.isEmpty(mapGroupDyData)) {
            return;
        }
        DynamicObject[] dyCurrents = mapCurrentVersion.values().toArray(new DynamicObject[mapCurrentVersion.size()]);
        if (dyCurrents == null || dyCurrents.length == 0) {
            return;
        }
        // These ids become the boid filter of the query below.
        Set<Long> currentIdSet = Arrays.stream(dyCurrents).map(x -> x.getLong("id")).collect(Collectors.toSet());
        QFilter qFilterBoId = new QFilter("boid", "in", currentIdSet);
        // Selects non-current versions whose initstatus is "0" or "1", reading only id and boid.
        QFilter qFilterInitStatus = new QFilter("initstatus", "in", new String[]{"0", "1"});
        QFilter qFilterIsCurrent = new QFilter("iscurrentversion", "=", '0');
        DynamicObject[] dyFromDbs = serviceHelper.query("id,boid", new QFilter[]{qFilterBoId, qFilterInitStatus, qFilterIsCurrent});
        if (dyFromDbs == null || dyFromDbs.length == 0) {
            return;
        }
        // Collects the boid of every such unfinished version.
        Set<Long> versionInitNoCompletedSet = Arrays.stream(dyFromDbs).map(x -> x.getLong("boid")).collect(Collectors.toSet());
        if (versionInitNoCompletedSet == null || versionInitNoCompletedSet.size() == 0) {
            return;
        }
        // Each accepted current version is then looked up by its own boid value. A hit adds the
        // unfinished-version message to every object of that group, while the group stays in
        // mapCurrentVersion.
        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            DynamicObject dyCurrent = entry.getValue();
            if (dyCurrent == null) {
                continue;
            }
            Long boId = dyCurrent.getLong("boid");
            if (boId == null || boId == 0) {
                continue;
            }
            if (!versionInitNoCompletedSet.contains(boId)) {
                continue;
            }
            List<DynamicObject> dynamicObjectList = mapGroupDyData.get(entry.getKey());
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            buildVersionInitNoCompletedError(dynamicObjectList, errorMessageListMap);
        }
    }

    /**
     * The message is formatted once and filed under each object's id.
     */
    private void buildVersionInitNoCompletedError(List<DynamicObject> dynamicObjectList, Map<Long, List<String>> errorMessageListMap) {
        String errorMessage = String.format(ResManager.loadKDString("匹配的BO数据包含初始化未完成的数据版本。", "HisInitVersionValidateService_21", "hrmp-hbp-business", new Object[0]));
        for (DynamicObject dynamicObject : dynamicObjectList) {
            buildErrorMessage(errorMessageListMap, dynamicObject.getLong("id"), errorMessage);
        }
    }

    /**
     * Used both when the database returned no rows at all and when a single group found no
     * matching row.
     */
    private void buildUnMatchedBoError(List<DynamicObject> dynamicObjectList, Map<Long, List<String>> errorMessageListMap) {
        String errorMessage = String.format(ResManager.loadKDString("找不到BO数据。", "HisInitVersionValidateService_8", "hrmp-hbp-business", new Object[0]));
        for (DynamicObject dynamicObject : dynamicObjectList) {
            buildErrorMessage(errorMessageListMap, dynamicObject.getLong("id"), errorMessage);
        }
    }

    /**
     * Reached only when the entity has an init status field, immediate effect is off, and the
     * matched row's initstatus is neither "2" nor empty.
     */
    private void buildBoInitNoCompletedError(List<DynamicObject> dynamicObjectList, Map<Long, List<String>> errorMessageListMap) {
        String errorMessage = String.format(ResManager.loadKDString("匹配的BO数据为初始化未完成的数据。", "HisInitVersionValidateService_20", "hrmp-hbp-business", new Object[0]));
        for (DynamicObject dynamicObject : dynamicObjectList) {
            buildErrorMessage(errorMessageListMap, dynamicObject.getLong("id"), errorMessage);
        }
    }


    /**
     * 业务规则校验
     *
     * @param errorMessageListMap
     * @param mapGroupDyData
     * @param entityNumber
     * @param dataEntityTypes
     * @param mapCurrentVersion
     * @param skipHisFieldValidate
     * @param skipBusinessValidate
     */
    private void validateBusinessRule(Map<Long, List<String>> errorMessageListMap,
                                      Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                      String entityNumber,
                                      IDataEntityType dataEntityTypes,
                                      Map<BoInitGroupKey, DynamicObject> mapCurrentVersion,
                                      boolean skipHisFieldValidate,
                                      boolean skipBusinessValidate) {
        // A null or empty map, which results when no group matched any database row, skips both
        // the date and the business checks for every group.
        if (MapUtils.isEmpty(mapCurrentVersion)) {
            return;
        }
        // Asked once per call, since it depends only on the entity; it gates the
        // create-organization and control-strategy consistency checks.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        // Groups are checked here even if their own BO was not matched, as long as some group was.
        // The null and repeated-date checks still run for them; only the chain check needs a
        // current version.
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : mapGroupDyData.entrySet()) {
            BoInitGroupKey boInitGroupKey = entry.getKey();
            List<DynamicObject> dynamicObjectList = entry.getValue();
            //前面校验已处理完所有，这里不可能为空
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            if (!skipHisFieldValidate) {
                //生失效日期校验
                validateHisField(errorMessageListMap,
                        dynamicObjectList,
                        boInitGroupKey,
                        mapCurrentVersion);
            }
            if (!skipBusinessValidate) {
                //业务字段校验
                validateBusinessField(errorMessageListMap,
                        dynamicObjectList,
                        dataEntityTypes,
                        isBaseDataCtrl);
            }
        }
    }


    private void validateHisField(Map<Long, List<String>> errorMessageListMap,
                                  List<DynamicObject> dynamicObjectList,
                                  BoInitGroupKey boInitGroupKey,
                                  Map<BoInitGroupKey, DynamicObject> mapCurrentVersion) {
        // Missing or repeated start dates make the ordering and chain checks meaningless, so
        // checking stops here; the repeated case has already been reported.
        boolean needValidateMore = validateEffDataNullAndRepeat(errorMessageListMap, dynamicObjectList);
        if (!needValidateMore) {
            return;
        }
        DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
        if (dynamicObjects == null) {
            return;
        }
        // Only groups whose current version was accepted have a first effective date to chain
        // against.
        DynamicObject dyCurrent = mapCurrentVersion.get(boInitGroupKey);
        if (dyCurrent != null) {
            validateEffDate(dynamicObjects, dyCurrent, errorMessageListMap);
        }
    }

    private void validateEffDate(DynamicObject[] dynamicObjects,
                                 DynamicObject dyCurrent,
                                 Map<Long, List<String>> errorMessageListMap) {
        //快速排序数组
        SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjects);
        // The versions must form one gapless chain that ends the day before the BO's first
        // effective date firstbsed. Order matters, because each version is compared with the one
        // before it after quickSort.
        Date firstEffDate = dyCurrent.getDate("firstbsed");
        boolean isDisConnect = false;
        boolean isIntersect = false;
        // Holds the previous version's end date plus one day, which is where the next version is
        // expected to start.
        Date nextStartDate = null;
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Date startDate = dynamicObject.getDate("bsed");
            Date endDate = dynamicObject.getDate("bsled");
            // After validateEffDataNullAndRepeat has returned true no date here is null, so this
            // only guards the date arithmetic.
            if (startDate == null || endDate == null) {
                continue;
            }
            //失效日期早于生效日期
            if (endDate.getTime() < startDate.getTime()) {
                String errorMessage = String.format(ResManager.loadKDString("生效日期不允许大于失效日期。", "HisInitVersionValidateService_9", "hrmp-hbp-business", new Object[0]));
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
            //版本的生效日期必须早于BO上的最早生效日期
            if (startDate.getTime() >= firstEffDate.getTime()) {
                String errorMessage = String.format(ResManager.loadKDString("版本的生效日期不允许大于BO上的最早生效日期。", "HisInitVersionValidateService_10", "hrmp-hbp-business", new Object[0]));
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }

            //与上条数据相交与断点
            if (nextStartDate != null) {
                // A start earlier than expected means an overlap, a later one means a gap; each
                // flag is set once, and both can end up set. With day numbers, versions 1–10 and
                // 11–20 give an expected start of 11 for the second, so neither flag is set.
                if (nextStartDate.getTime() > startDate.getTime() && !isIntersect) {
                    isIntersect = true;
                } else if (nextStartDate.getTime() < startDate.getTime() && !isDisConnect) {
                    isDisConnect = true;
                }
            }
            // 把数组中最后一个值, 与首条版本的生效时间比较
            if (i == dynamicObjects.length - 1) {
                // With firstbsed on day 21 and the last version ending on day 20, end plus one is
                // day 21 and the chain closes exactly; ending on day 25 flags an overlap, ending
                // on day 18 a gap.
                Date lastEndDate = HRDateTimeUtils.addDays(1, endDate);
                if (lastEndDate.getTime() > firstEffDate.getTime()) {
                    isIntersect = true;
                } else if (lastEndDate.getTime() < firstEffDate.getTime()) {
                    isDisConnect = true;
                }
            }
            //预留下一条记录的开始日期
            nextStartDate = HRDateTimeUtils.addDays(1, endDate);
        }

        // One gap or overlap anywhere marks every version of the group, not only the two involved.
        if (isDisConnect) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String errorMessage = String.format(ResManager.loadKDString("各版本生失效日期存在断点。", "HisInitVersionValidateService_11", "hrmp-hbp-business", new Object[0]));
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
        if (isIntersect) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String errorMessage = String.format(ResManager.loadKDString("各版本生失效日期存在交集。", "HisInitVersionValidateService_12", "hrmp-hbp-business", new Object[0]));
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
    }

    /**
     * Returns false when any start or end date is missing or two start dates are equal. Missing
     * dates are reported per object, while a repeated start is reported once for every object in
     * the group.
     */
    private boolean validateEffDataNullAndRepeat(Map<Long, List<String>> errorMessageListMap,
                                                 List<DynamicObject> dynamicObjectList) {
        Set<Long> effDateSet = Sets.newHashSetWithExpectedSize(16);
        boolean needValidateMore = true;
        boolean isEffStartDateEqual = false;
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            Date startDate = dynamicObject.getDate("bsed");
            if (startDate == null) {
                String errorMessage = String.format(ResManager.loadKDString("生效时间不允许为空。", "HisInitVersionValidateService_13", "hrmp-hbp-business", new Object[0]));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
                needValidateMore = false;
            } else {
                // Start dates are compared as epoch milliseconds, so only identical instants count
                // as repeats; two versions both starting on day 5 make the second one hit the set.
                if (effDateSet.contains(startDate.getTime())) {
                    isEffStartDateEqual = true;
                    needValidateMore = false;
                } else {
                    effDateSet.add(startDate.getTime());
                }
            }

            Date endDate = dynamicObject.getDate("bsled");
            if (endDate == null) {
                String errorMessage = String.format(ResManager.loadKDString("失效时间不允许为空。", "HisInitVersionValidateService_15", "hrmp-hbp-business", new Object[0]));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
                needValidateMore = false;
            }
        }
        // Reported with the same message that validateEffDate uses for an overlap.
        if (isEffStartDateEqual) {
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                String errorMessage = String.format(ResManager.loadKDString("各版本生失效日期存在交集。", "HisInitVersionValidateService_12", "hrmp-hbp-business", new Object[0]));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
        return needValidateMore;
    }


    private void validateBusinessField(Map<Long, List<String>> errorMessageListMap,
                                       List<DynamicObject> dynamicObjects,
                                       IDataEntityType dataEntityTypes,
                                       boolean isBaseDataCtrl) {
        // Property presence is read once from the entity type; fields the type lacks are not
        // checked.
        boolean hasCreateOrg = dataEntityTypes.getProperties().containsKey("createorg");
        boolean hasCtrlStrategy = dataEntityTypes.getProperties().containsKey("ctrlstrategy");
        boolean hasStatus = dataEntityTypes.getProperties().containsKey("status");
        boolean hasEnable = dataEntityTypes.getProperties().containsKey("enable");
        Set<Long> createOrgSet = Sets.newHashSetWithExpectedSize(dynamicObjects.size());
        Set<String> strategySet = Sets.newHashSetWithExpectedSize(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            // Null create organizations are not collected, so a mix of empty values and one
            // organization passes the consistency check.
            if (isBaseDataCtrl && hasCreateOrg) {
                DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
                if (createOrg != null) {
                    Long createOrgId = createOrg.getLong("id");
                    createOrgSet.add(createOrgId);
                }
            }
            if (isBaseDataCtrl && hasCtrlStrategy) {
                String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
                // A null strategy is stored as an empty string, so null and a non-empty strategy
                // in the same group count as two different values.
                if (ctrlStrategy == null) {
                    ctrlStrategy = "";
                }
                strategySet.add(ctrlStrategy);
            }
            if (hasStatus) {
                String status = dynamicObject.getString("status");
                if (StringUtils.isNotEmpty(status)) {
                    // When status is filled, only "C" is accepted; an empty status passes.
                    if (!"C".equals(status)) {
                        String errorMessage = String.format(ResManager.loadKDString("数据状态若填写，则必须是“已审核”。", "HisInitVersionValidateService_16", "hrmp-hbp-business", new Object[0]));
                        buildErrorMessage(errorMessageListMap, id, errorMessage);
                    }
                }
            }
            if (hasEnable) {
                String enable = dynamicObject.getString("enable");
                if (StringUtils.isNotEmpty(enable)) {
                    // The use status may be left empty; if it is filled, only "1" or "0" is
                    // accepted.
                    if (!"1".equals(enable) && !"0".equals(enable)) {
                        String errorMessage = String.format(ResManager.loadKDString("使用状态若填写，则必须是“启用”或“禁用”。", "HisInitVersionValidateService_17", "hrmp-hbp-business", new Object[0]));
                        buildErrorMessage(errorMessageListMap, id, errorMessage);
                    }
                }
            }
        }
        // More than one distinct organization id marks every version of the group; versions from
        // organizations 100 and 200, for example, all get the message.
        if (createOrgSet.size() > 1) {
            String errorMessage = String.format(ResManager.loadKDString("同一BO所有版本的“创建组织”字段值必须相同。", "HisInitVersionValidateService_18", "hrmp-hbp-business", new Object[0]));
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
        // The same rule applies to control strategy, with the empty string counted as one of the
        // values.
        if (strategySet.size() > 1) {
            String errorMessage = String.format(ResManager.loadKDString("同一BO所有版本的“控制策略”字段值必须相同。", "HisInitVersionValidateService_19", "hrmp-hbp-business", new Object[0]));
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
    }

}
