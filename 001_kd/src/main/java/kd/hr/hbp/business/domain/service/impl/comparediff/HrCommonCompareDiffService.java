/*
 * Finds input records that exactly duplicate stored rows. isNewData validates the request and gets
 * a template-specific strategy from HrCompareDiffFactory. The strategy supplies the default key
 * field, base filters, ignored fields and the rule for picking a stored row. isNewData then loads
 * the stored rows whose key value matches one of the inputs' keys. Both sides are grouped by key,
 * and every field except the ignored ones is compared. Each input that is equal on all of them
 * becomes a failure entry. isNewDataBatch runs isNewData once per request and merges the entries
 * into one response.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.service.comparediff.IHrCommonCompareDiffService;
import kd.hr.hbp.business.domain.service.comparediff.IHrCompareDiffService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * <p>封装比较差异的类</p>
 *
 */
public class HrCommonCompareDiffService implements IHrCompareDiffService {
    private static final Log LOGGER = LogFactory.getLog(HrCommonCompareDiffService.class);
    /**
     * Lazily created shared instance. It is volatile so that the double-checked locking in
     * getInstance publishes a fully built object to other threads.
     */
    private static volatile HrCommonCompareDiffService hrCommonCompareDiffService = null;

    public static HrCommonCompareDiffService getInstance() {
        if (hrCommonCompareDiffService == null) {
            synchronized (HrCommonCompareDiffService.class) {
                if (hrCommonCompareDiffService == null) {
                    hrCommonCompareDiffService = new HrCommonCompareDiffService();
                }
            }
        }
        return hrCommonCompareDiffService;
    }

    /**
     * Returns true at the first field that differs, using HisCommonService.equalsValue with the
     * given options. An empty fieldSet yields false, so the two objects count as equal.
     */
    @Override
    public boolean isDiff(DynamicObject dynamicObjectA, DynamicObject dynamicObjectB, Set<String> fieldSet,
                          boolean stringIgnoreCase, boolean checkMultiLang) {
        for (String field : fieldSet) {
            Object filedA = dynamicObjectA.get(field);
            Object filedB = dynamicObjectB.get(field);
            if (!HisCommonService.getInstance().equalsValue(filedA, filedB, stringIgnoreCase, checkMultiLang)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HrApiResponse<List<CompareDiffApiOutPutParam>> isNewData(CompareDiffApiInputParam compareDiffApiParam) {
        // 实体编码
        String entityNumber = compareDiffApiParam.getEntityNumber();

        // 校验参数
        validateParam(compareDiffApiParam);

        // 从工厂获取实例
        IHrCommonCompareDiffService hrCommonCompareDiffService = HrCompareDiffFactory.getInstance(entityNumber);

        // 作为判断是否为同一条数据的字段名称
        String keyField = compareDiffApiParam.getKeyField() == null ?
                hrCommonCompareDiffService.getDefaultKeyField() : compareDiffApiParam.getKeyField();

        // 从数据库中查询数据的过滤条件
        List<QFilter> qFilterList = hrCommonCompareDiffService.getDefaultQFilters();
        // The caller's ignore fields are added into the set the strategy returned. The no-history
        // strategy builds a new set on each call, so its defaults stay unchanged between requests.
        Set<String> defaultIgnoreFields = hrCommonCompareDiffService.getDefaultIgnoreFields();
        // 忽略字段
        Set<String> ignoreFields = compareDiffApiParam.getIgnoreFields();
        if (!CollectionUtils.isEmpty(ignoreFields)) {
            defaultIgnoreFields.addAll(ignoreFields);
        }
        // 入参动态对象数组
        DynamicObject[] dynamicObjects = compareDiffApiParam.getDynamicObjects();

        // 使用keyField作为查询条件
        buildQFilters(qFilterList, keyField, dynamicObjects);

        // 从数据库中查询到的数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        if (CollectionUtils.isEmpty(qFilterList)) {
            String errorMsg = ResManager.loadKDString("查询条件为空",
                    "HrCommonCompareDiffService_3", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
        // Loads the stored rows that pass the strategy's filters plus the key filter. For example,
        // inputs with ids 5 and 7 give the condition id in (5, 7).
        DynamicObject[] dyDataFromDb = serviceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[qFilterList.size()]));

        // The field list is taken from the first input's type, so all inputs are expected to share
        // one entity type. The fields compared are every property name of that type minus the
        // ignored ones.
        DataEntityPropertyCollection dataEntityProperties = dynamicObjects[0].getDynamicObjectType().getProperties();
        // 取反需要比較的字段集合
        Set<String> needCompareFieldSet = invertSelectionFields(dataEntityProperties, defaultIgnoreFields);

        // 进行数据比较
        return isDiff(dynamicObjects, dyDataFromDb, keyField,
                needCompareFieldSet, true, true, hrCommonCompareDiffService, entityNumber);
    }

    @Override
    public HrApiResponse<List<CompareDiffApiOutPutParam>> isNewDataBatch(CompareDiffApiBatchInputParam compareDiffApiBatchInputParam) {
        // A KDBizException from validation or from any single isNewData call stops the whole
        // batch. Entries are merged in request order.
        validateBatchParam(compareDiffApiBatchInputParam);
        HrApiResponse<List<CompareDiffApiOutPutParam>> multiHrApiRsp = new HrApiResponse<>();
        List<CompareDiffApiOutPutParam> compareDiffApiOutPutParamList = new ArrayList<>(10);
        List<CompareDiffApiInputParam> compareDiffApiInputParamList =
                compareDiffApiBatchInputParam.getCompareDiffApiInputParamList();
        for (int i = 0; i < compareDiffApiInputParamList.size(); i++) {
            CompareDiffApiInputParam compareDiffApiInputParam = compareDiffApiInputParamList.get(i);
            HrApiResponse<List<CompareDiffApiOutPutParam>> singleRsp = isNewData(compareDiffApiInputParam);
            // The private isDiff sets data only when it finds a match, so a request without
            // duplicates adds nothing here.
            List<CompareDiffApiOutPutParam> singleData = singleRsp.getData();
            if (!CollectionUtils.isEmpty(singleData)) {
                compareDiffApiOutPutParamList.addAll(singleData);
            }
        }
        multiHrApiRsp.setData(compareDiffApiOutPutParamList);
        // Any merged entry marks the whole batch as failed with the duplicate-data message. With
        // no entries, only the data list is set.
        if (!CollectionUtils.isEmpty((Collection) multiHrApiRsp.getData())) {
            multiHrApiRsp.setSuccess(false);
            multiHrApiRsp.setCode(EnumResponseCode.FAIL.getCode());
            multiHrApiRsp.setData(compareDiffApiOutPutParamList);
            String errorMsg = ResManager.loadKDString("该数据在数据库中已存在，且与数据库中数据字段值完全相同",
                    "HrCommonCompareDiffService_4", "hrmp-hbp-business");
            multiHrApiRsp.setErrorMessage(errorMsg);
        }
        return multiHrApiRsp;
    }

    /**
     * <p>
     * 将入参动态对象与数据库中按键值字段匹配到的数据进行比较，
     * 字段值完全相同的数据记入返回结果并将结果标记为失败
     * </p>
     *
     * @param dynamicObjects      入参动态对象数组
     * @param dyDataFromDb        从数据库中查询到的动态对象数组
     * @param keyField            用于标识动态对象中唯一的键值字段
     * @param ignoreFields        需要比较的字段集合
     * @param stringIgnoreCase    字符串字段是否忽略大小写
     * @param checkMultiLang      是否检查多语言文本
     * @param hrCommonCompareDiffService 数据处理接口
     * @param entityNumber        实体编码
     * @return 比较结果
     */
    private HrApiResponse<List<CompareDiffApiOutPutParam>> isDiff(DynamicObject[] dynamicObjects,
                    DynamicObject[] dyDataFromDb, String keyField, Set<String> ignoreFields,boolean stringIgnoreCase,
                    boolean checkMultiLang, IHrCommonCompareDiffService hrCommonCompareDiffService, String entityNumber) {

        HrApiResponse<List<CompareDiffApiOutPutParam>> hrApiResponse = new HrApiResponse<>();
        // Grouping both sides by key value means each input meets only stored rows with the same
        // key. For example, an input with id 5 is compared only against stored rows whose id is 5.
        Map<Object, List<DynamicObject>> map = groupByKeyDyMap(dynamicObjects, keyField);
        Map<Object, List<DynamicObject>> mapDataFormDb = groupByKeyDyMap(dyDataFromDb, keyField);
        List<CompareDiffApiOutPutParam> compareDiffApiOutPutParamList = null;
        for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
            Object objKey = entry.getKey();
            List<DynamicObject> dynamicObjectList = entry.getValue();
            List<DynamicObject> dyListFormDb = mapDataFormDb.get(objKey);
            // No stored row has this key, so the input is new and produces no entry.
            if (dyListFormDb == null) {
                continue;
            }
            for (DynamicObject dynamicObject : dynamicObjectList) {
                // 获取用于比较的具体元素数据
                DynamicObject dyFormDb = hrCommonCompareDiffService.filterData(dynamicObject, dyListFormDb);
                if (null == dyFormDb) {
                    continue;
                }
                // 进行数据的比较
                boolean bIsDiff = isDiff(dynamicObject, dyFormDb, ignoreFields, stringIgnoreCase, checkMultiLang);
                // The input equals the stored row on every compared field, so it is a duplicate. A
                // failure entry pairs the input with that row. The list is created only on the
                // first match, so the response carries no data when nothing matches.
                if (!bIsDiff) {
                    CompareDiffApiOutPutParam compareDiffApiOutPutParam;
                    hrApiResponse.setSuccess(false);
                    hrApiResponse.setCode(EnumResponseCode.FAIL.getCode());
                    if (compareDiffApiOutPutParamList == null) {
                        compareDiffApiOutPutParamList = new ArrayList<>(10);
                    }
                    compareDiffApiOutPutParam = new CompareDiffApiOutPutParam();
                    compareDiffApiOutPutParam.setEntityNumber(entityNumber);
                    compareDiffApiOutPutParam.setDyOriginal(dynamicObject);
                    compareDiffApiOutPutParam.setDyFromDatabase(dyFormDb);
                    compareDiffApiOutPutParamList.add(compareDiffApiOutPutParam);
                    hrApiResponse.setData(compareDiffApiOutPutParamList);
                    String errorMsg = ResManager.loadKDString("该数据在数据库中已存在，且与数据库中数据字段值完全相同",
                            "HrCommonCompareDiffService_4", "hrmp-hbp-business");
                    hrApiResponse.setErrorMessage(errorMsg);
                }
            }
        }

        return hrApiResponse;
    }

    /**
     * 校验入参
     * @param compareDiffApiParam
     */
    private void validateParam(CompareDiffApiInputParam compareDiffApiParam) {
        // A null request, a blank entity number or an empty object array each end the call with a
        // KDBizException that carries the FAIL code.
        if (compareDiffApiParam == null) {
            String errorMsg = ResManager.loadKDString("参数不能为空",
                    "HrCommonCompareDiffService_0", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
        String entityNumber = compareDiffApiParam.getEntityNumber();
        if (HRStringUtils.isEmpty(entityNumber)) {
            String errorMsg = ResManager.loadKDString("实体编码不能为空",
                    "HrCommonCompareDiffService_1", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
        DynamicObject[] dynamicObjects = compareDiffApiParam.getDynamicObjects();
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            String errorMsg = ResManager.loadKDString("动态对象数组不能为空",
                    "HrCommonCompareDiffService_2", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
    }

    /**
     * 校验批量入参参数
     * @param compareDiffApiBatchInputParam
     */
    private void validateBatchParam(CompareDiffApiBatchInputParam compareDiffApiBatchInputParam) {
        // The batch must be non-null and hold at least one request. Each request is validated
        // separately later by isNewData.
        if (compareDiffApiBatchInputParam == null) {
            String errorMsg = ResManager.loadKDString("入参不能为空",
                    "HrCommonCompareDiffService_8", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
        List<CompareDiffApiInputParam> compareDiffApiInputParamList =
                compareDiffApiBatchInputParam.getCompareDiffApiInputParamList();
        if (CollectionUtils.isEmpty(compareDiffApiInputParamList)) {
            String errorMsg = ResManager.loadKDString("入参的compareDiffApiInputParamList对象不能为空。",
                    "HrCommonCompareDiffService_9", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
    }

    /**
     * 构造查询条件
     * @param qFilterList
     * @param keyField
     * @param dynamicObjects
     */
    private void buildQFilters(List<QFilter> qFilterList, String keyField, DynamicObject[] dynamicObjects) {

        // Collects the distinct key values. Every input must have the key as a simple-typed
        // property with a non-null value. Otherwise the call fails before any query runs.
        Set<Object> objValues = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!dynamicObject.getDynamicObjectType().getProperties().containsKey(keyField)) {
                String errorMsg = String.format(ResManager.loadKDString("字段不存在:%s",
                        "HrCommonCompareDiffService_5", "hrmp-hbp-business"), keyField);
                throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
            }
            IDataEntityProperty dataEntityProperty = dynamicObject.getDynamicObjectType().getProperties().get(keyField);
            if (!(dataEntityProperty instanceof DynamicSimpleProperty)) {
                String errorMsg = String.format(ResManager.loadKDString("字段:%s不是基本字段类型，不支持进行数据比对",
                        "HrCommonCompareDiffService_6", "hrmp-hbp-business"), keyField) ;
                throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
            }
            Object objFiled = dynamicObject.get(keyField);
            if (objFiled == null) {
                String errorMsg = String.format(ResManager.loadKDString("字段:%s值为空，不支持进行数据比对",
                        "HrCommonCompareDiffService_7", "hrmp-hbp-business"), keyField);
                throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
            }
            objValues.add(objFiled);
        }
        // Adds one "in" filter on the key. Key values repeated among the inputs collapse into one
        // entry in the set.
        QFilter qFilter = new QFilter(keyField, "in", objValues);
        qFilterList.add(qFilter);
    }

    /**
     * 将动态对象数组按键值字段分组放入Map中
     *
     * @param dynamicObjects 动态对象数组
     * @param keyField 用于标识动态对象中唯一的键值字段
     * @return 键值到动态对象列表的映射
     */
    private Map<Object, List<DynamicObject>> groupByKeyDyMap(DynamicObject[] dynamicObjects, String keyField) {

        // Groups keep the array's order. Keys are matched with equals, so a stored key and an
        // input key must have the same runtime type for the lookup to find a match.
        Map<Object, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object key = dynamicObject.get(keyField);
            List<DynamicObject> dynamicObjectList = map.get(key);
            if (dynamicObjectList == null) {
                dynamicObjectList = new ArrayList<>();
                map.put(key, dynamicObjectList);
            }
            dynamicObjectList.add(dynamicObject);
        }

        return map;
    }

    /**
     * 取反需要比较的字段集合
     *
     *  @param dataEntityProperties 属性集合
     *  @param ignoreFields 忽略字段
     */
    private Set<String> invertSelectionFields(DataEntityPropertyCollection dataEntityProperties, Set<String> ignoreFields) {
        // Starts from every property name of the type and removes the ignored ones. Ignored names
        // that are not on the type have no effect.
        Set<String> needCompareFieldSet = new HashSet<>(16);
        dataEntityProperties.forEach(filed -> {
            needCompareFieldSet.add(filed.getName());
        });
        needCompareFieldSet.removeAll(ignoreFields);
        return needCompareFieldSet;
    }
}
