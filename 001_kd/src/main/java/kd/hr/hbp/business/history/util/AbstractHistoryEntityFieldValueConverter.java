/*
 * Converts between a main entity's data and the history entities that HistoryEntityRegister lists
 * for the entity type a subclass sets. One direction builds new history objects from an IDataModel
 * or a DynamicObject. It copies only fields that both the history entity and the main entity have,
 * and fills "bo" from the main entity field when a history entity lacks a field of that name. The
 * other direction loads active history records (datastatus "1", or "1"/"2" within an effective
 * date), matched by the main entity field or "bo", and writes their values into a data model or
 * into fresh DynamicObjects. Entry and multi-value collections are copied with newly generated ORM
 * ids rather than shared. Subclasses set the entity type and the main entity field through the
 * setters; every load-side method returns early while either is empty.
 */
package kd.hr.hbp.business.history.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史数据转换器
 */

public abstract class AbstractHistoryEntityFieldValueConverter {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(AbstractHistoryEntityFieldValueConverter.class);

    /**
     * 实体类型，继承该转换器必须要赋值
     */
    private String entityType;

    /**
     * 主实体字段名，继承该转换器必须要赋值
     */
    private String mainEntityField;

    /**
     * 根据dataModel中的数据，构造历史实体
     * @param dataModel 数据源，用于获取值
     * @return 返回历史实体
     */
    public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDataModle(IDataModel dataModel) {

        // Only the entity type is checked here; without it there is no register key, so an empty
        // map comes back and nothing is built.
        String type = getEntityType();
        if (HRStringUtils.isEmpty(type)) {
            return new HashMap<>();
        }

        // 根据实体类型获取该实体下所有历史实体
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(type);
        // 主实体的所有字段
        MainEntityType mainEntityType = dataModel.getDataEntityType();
        // Field names of the page's main entity; a history field is copied only when it also
        // appears in this list.
        List<String> pageFieldsNameList = kd.hr.hbp.business.history.util.HistoryEntityUtils.getFieldsNameList(mainEntityType);

        Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(historyEntityModels.size());

        // Builds one new history object per registered history entity, keyed by that entity's
        // number, so a main entity with two history entities yields a two-entry map; no query or
        // save is made here.
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = kd.hr.hbp.business.history.util.HistoryEntityUtils.getFieldsNameList(hisEntityType);

            // 根据hisEntityModel获取历史实体
            DynamicObject hisDyn = getHisDynamicObjectFromDataModel(dataModel, pageFieldsNameList,
                    fieldsNameList,  hisEntityNumber);
            result.put(hisEntityNumber, hisDyn);
        }

        return result;
    }

    /**
     * 根据dynamicObject中的数据，构造某一个指定历史实体
     * @return 返回历史实体
     */
    public DynamicObject assembleHistoryDynamicObjectFromDynamicObject(String hisEntityNumber, DynamicObject dyn) {
        // 主实体的所有字段
        MainEntityType mainEntityType = (MainEntityType) dyn.getDataEntityType();
        // The cast requires dyn to be a top-level main entity object, or a ClassCastException
        // follows; this variant needs neither the entity type nor the register, only the given
        // history entity number.
        List<String> pageFieldsNameList = kd.hr.hbp.business.history.util.HistoryEntityUtils.getFieldsNameList(mainEntityType);

        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
        List<String> fieldsNameList = kd.hr.hbp.business.history.util.HistoryEntityUtils.getFieldsNameList(hisEntityType);

        // 根据hisEntityModel获取历史实体
        return getHisDynamicObjectFromDataModel(dyn, pageFieldsNameList,
                fieldsNameList,  hisEntityNumber);
    }

    /**
     * 根据dynamicObject中的数据，构造历史实体
     * @param dyn 数据源，用于获取值
     * @return 返回历史实体
     */
    public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDynamicObject(DynamicObject dyn) {

        // 根据实体类型获取该实体下所有历史实体
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        // Copies go through setHisFieldValue, so entry rows and other collections in the result
        // are new objects with generated ids, while single reference values stay shared with dyn.
        Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(historyEntityModels.size());
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisMainEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            // 取历史实体字段
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisMainEntityType);
            // 取主实体字段
            MainEntityType mainEntityType = (MainEntityType) dyn.getDataEntityType();
            List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

            DynamicObject hisDynamic = getHisDynamicObjectFromDataModel(dyn, pageFieldsNameList,
                    fieldsNameList, hisEntityNumber);
            resultMap.put(hisEntityNumber, hisDynamic);
        }

        return resultMap;
    }

    /**
     * 根据dynamicObject中的数据，构造历史实体
     * @param dyn 数据源，用于获取值
     * @return 返回历史实体
     */
    public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDynamicObject(DynamicObject dyn, List<HistoryEntityModel> historyEntityModels) {

        // Builds only the history entities the caller passes, so a subset of the registered ones
        // can be produced; an empty list yields an empty map.
        Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(historyEntityModels.size());
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNum = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNum);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            // 取主实体字段
            MainEntityType mainEntityType = (MainEntityType) dyn.getDataEntityType();
            List<String> pageFieldsNames = HistoryEntityUtils.getFieldsNameList(mainEntityType);

            DynamicObject hisDyn = getHisDynamicObjectFromDataModel(dyn, pageFieldsNames,
                    fieldsNameList, hisEntityNum);
            resultMap.put(hisEntityNum, hisDyn);
        }

        return resultMap;
    }

    /**
     * 根据历史实体数据，构造dataModle数据
     * @param dataModel 设置数据源
     * @param mainEntityDataId 主实体id
     */
    public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel, Long mainEntityDataId) {

        String type = getEntityType();
        String entityField = getMainEntityField();
        // The type selects the history entities and the main entity field builds the lookup
        // filter, so without either the model is left untouched.
        if (HRStringUtils.isEmpty(type) || HRStringUtils.isEmpty(entityField)) {
            return;
        }

        // 根据实体类型获取该实体下所有历史实体
        List<HistoryEntityModel> hisEntityModels = HistoryEntityRegister.getEntityHistoryList(type);
        MainEntityType mainEntityType = dataModel.getDataEntityType();
        // 获取页面模型上的主实体所有字段
        List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

        // Only records with datastatus "1" are read here, while the effective-date overload also
        // accepts "2".
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        for (HistoryEntityModel hisEntityModel : hisEntityModels) {
            String hisEntityNumStr = hisEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumStr);
            List<String> fieldsNames = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            changeListToString(fieldsNames);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(hisEntityNumStr);
            QFilter entityFilter = null;
            // A history entity that has the main entity field is linked through it; otherwise the
            // link is the "bo" field, the same field the build methods fill when the main entity
            // field is missing.
            if (fieldsNames.contains(entityField)) {
                entityFilter = new QFilter(entityField, "=", mainEntityDataId);
            } else {
                entityFilter = new QFilter("bo", "=", mainEntityDataId);
            }
            // Reads a single matching record; a history entity with no match is skipped and the
            // model keeps its current values for that entity's fields.
            DynamicObject dyn = hrBaseServiceHelper.loadDynamicObject(statusFilter, entityFilter);
            if (dyn == null) {
                continue;
            }

            // The history record keeps its period in bsed and bsled, while the page may use other
            // names. The page names come from the history model and are set only when the page has
            // them.
            String bsedField = hisEntityModel.getBsedFieldName();
            if (pageFieldsNameList.contains(bsedField)) {
                dataModel.setValue(bsedField, dyn.get("bsed"));
            }
            String bsledField = hisEntityModel.getBsledFieldName();
            if (pageFieldsNameList.contains(bsledField)) {
                dataModel.setValue(bsledField, dyn.get("bsled"));
            }
            // 设置页面模型上的值
            setDateToDateModel(dyn, fieldsNames, pageFieldsNameList, dataModel);
        }
    }

    /**
     * For each organisation in orgDynList, merges the active records of every registered history
     * entity into one new object of hisEntityType, keyed by the organisation's number. Only fields
     * present in hisEntityType are copied, and id and adminorg are then forced to the organisation
     * id. Returns an empty map when a setting or the list is empty, or when no history entity has
     * any active record for these organisations. Otherwise every organisation gets an object,
     * possibly holding only id and adminorg.
     */
    public Map<String, DynamicObject> assembleHistoryDynamicObjectToDataModel(List<DynamicObject> orgDynList, MainEntityType hisEntityType) {

        String type = getEntityType();
        String entityField = getMainEntityField();
        if (HRStringUtils.isEmpty(type) || HRStringUtils.isEmpty(entityField) || CollectionUtils.isEmpty(orgDynList)) {
            return Maps.newHashMap();
        }

        // Objects are built in orgDynList order; the id list also drives the single "in" query per
        // history entity.
        List<Long> orgIdList = orgDynList.stream().map(orgDyn -> orgDyn.getLong("id")).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException when orgDynList holds the same id twice.
        Map<Long, String> orgIdNumMap = orgDynList.stream().collect(Collectors.toMap(orgDyn -> orgDyn.getLong("id"), orgDyn -> orgDyn.getString("number")));
        // 根据实体类型获取该实体下所有历史实体
        List<HistoryEntityModel> hisEntityModels = HistoryEntityRegister.getEntityHistoryList(type);
        // 获取页面模型上的主实体所有字段
        List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);

        // key 存放历史实体的实体编码，value存放该实体中 orgIdList 对应的数据
        Map<String, Map<Long, DynamicObject>> orgMaps = Maps.newHashMapWithExpectedSize(16);
        // key 存放历史实体的实体编码，value存放该实体的所有字段
        Map<String, List<String> > fieldsMaps = Maps.newHashMapWithExpectedSize(16);
        // 查询各历史实体的数据并放入以上两个 map 中
        handleOrgMap(hisEntityModels, orgIdList, entityField, orgMaps, fieldsMaps);

        // Sized for one object per organisation, because each id in orgIdList gets exactly one
        // result once any history data exists.
        Map<String, DynamicObject> orgInfoMap = Maps.newHashMapWithExpectedSize(orgDynList.size());
        if (orgMaps == null || orgMaps.isEmpty()) {
            // 没有历史数据
            return orgInfoMap;
        }

        orgIdList.forEach(orgId -> {

            DynamicObject dyn = new DynamicObject(hisEntityType);
            // orgMaps is a HashMap, so the merge order of history entities is unspecified; where
            // two entities share a copied field, whichever is visited last wins.
            orgMaps.forEach((entityNum, DynList) -> {
                // This history entity has no active record for the organisation, so the lambda
                // returns to skip just this entity.
                DynamicObject fromDyn = DynList.get(orgId);
                if (fromDyn == null) {
                    return;
                }
                // handleOrgMap fills fieldsMaps for every key it puts into orgMaps, so this lookup
                // always finds a list.
                List<String> fieldsNames = fieldsMaps.get(entityNum);
                if (!fieldsNames.contains(entityField)) {
                    // Only history entities linked by "bo" that hold both effdt and leffdt
                    // contribute those two fields; the general copy below always skips them
                    // through the same ignore list.
                    if (fieldsNames.containsAll(getCompareIgnoreKeyList())) {
                        // 有生效日期的历史实体，复制生效日期字段
                        getCompareIgnoreKeyList().forEach(fieldName -> {
                            dyn.set(fieldName, fromDyn.get(fieldName));
                        });
                    }
                }
                // Copies the remaining shared fields into the merged object, with collections
                // copied through setHisFieldValue.
                getHisDynamicObjectFromDataModel(fromDyn, dyn,  pageFieldsNameList, fieldsNames, getCompareIgnoreKeyList());
            });
            // Set after merging, so a copied value can never override the organisation id in id or
            // adminorg.
            dyn.set("id", orgId);
            dyn.set("adminorg", orgId);
            // If two organisations share a number, the later one's object replaces the earlier in
            // the result.
            orgInfoMap.put(orgIdNumMap.get(orgId), dyn);
        });
        return orgInfoMap;
    }

    /**
     * Runs one query per history entity for all organisation ids. For each entity number it
     * records the active records keyed by organisation id and the entity's field names. An entity
     * without any active match gets no entry in either map.
     */
    private void handleOrgMap(List<HistoryEntityModel> hisEntityModels, List<Long> orgIdList,
                              String entityField, Map<String, Map<Long, DynamicObject>> orgMaps, Map<String, List<String> > fieldsMaps) {
        for (HistoryEntityModel hisEntityModel : hisEntityModels) {

            String hisEntityNumStr = hisEntityModel.getHisEntityNumber();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumStr);
            List<String> fieldsNames = HistoryEntityUtils.getFieldsNameList(mainEntityType);

            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(hisEntityNumStr);
            QFilter statusFilter = new QFilter("datastatus", "=", "1");
            QFilter entityFilter = null;
            if (fieldsNames.contains(entityField)) {
                entityFilter = new QFilter(entityField, "in", orgIdList);
            } else {
                entityFilter = new QFilter("bo", "in", orgIdList);
            }

            DynamicObject[] dynList = hrBaseServiceHelper.loadDynamicObjectArray(statusFilter, entityFilter);
            if (dynList == null || dynList.length == 0) {
                continue;
            }

            Map<Long, DynamicObject> dynMap = Maps.newHashMapWithExpectedSize(16);
            if (fieldsNames.contains(entityField)) {
                // Collectors.toMap throws IllegalStateException when one entity holds two active
                // records for the same organisation, so at most one per organisation is expected.
                // The link field may hold a reference object or a raw id, and getIdValue reduces
                // either to a Long.
                dynMap = Arrays.stream(dynList).collect(Collectors.toMap(dyn -> getIdValue(dyn.get(entityField)), dyn -> dyn));
            } else {
                dynMap = Arrays.stream(dynList).collect(Collectors.toMap(dyn -> dyn.getLong("bo"), dyn -> dyn));
            }
            orgMaps.put(hisEntityNumStr, dynMap);
            fieldsMaps.put(hisEntityNumStr, fieldsNames);
        }
    }

    /**
     * Returns the id of a referenced object, or the value itself when it is already a Long.
     * Anything else, null included, becomes 0, so all such records land under key 0.
     */
    private Long getIdValue (Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        return 0L;
    }

    /**
     * Builds a new list on each call holding the field names effdt and leffdt; callers only test
     * membership with contains and containsAll.
     */
    private List<String> getCompareIgnoreKeyList() {
        List<String> keyList = Lists.newArrayListWithExpectedSize(30);
        keyList.add("effdt");
        keyList.add("leffdt");
        return keyList;
    }
    /**
     * Fills toDyn in place with each history field that hisEntityType also has and that is not in
     * ignoreKeyList, delegating the copy of each value to setHisFieldValue.
     */
    private void getHisDynamicObjectFromDataModel(DynamicObject fromDyn, DynamicObject toDyn, List<String> pageFieldsNameList,
                                                  List<String> fieldsNameList, List<String> ignoreKeyList) {
        for (String fieldName : fieldsNameList) {
            if (ignoreKeyList.contains(fieldName)) {
                continue;
            }
            if (!pageFieldsNameList.contains(fieldName)) {
                continue;
            }
            setHisFieldValue(fromDyn, toDyn, fieldName);
        }
    }

    /**
     * 将历史实体数据赋值给dyn,dyn作为主实体实体实体数据来源
     * @param entityNumber 主实体实体
     * @param mainEntityDataIdList 根据主实体id集合，查询数据copy到dyn中，也不排除存在不满足条件，故返回dyn集合
     * @return 主实体数据集合
     */
    public List<DynamicObject> assembleHistoryDynamicObjectToDynamicObject(String entityNumber, List<Long> mainEntityDataIdList) {

        // The result holds new objects of the main entity type entityNumber, one per requested id,
        // created before any query. Ids with no history data still come back as blank objects.
        String type = getEntityType();
        String entityField = getMainEntityField();
        if (HRStringUtils.isEmpty(type) || HRStringUtils.isEmpty(entityField)) {
            return new ArrayList<>();
        }

        // 根据实体类型获取该实体下所有历史实体
        List<HistoryEntityModel> historyEntityModelList = HistoryEntityRegister.getEntityHistoryList(type);
        // 获取页面模型上的主实体所有字段
        List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(entityNumber);

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Duplicate ids in mainEntityDataIdList collapse into a single object here.
        Map<Long, DynamicObject> dynMap = Maps.newHashMapWithExpectedSize(mainEntityDataIdList.size());
        mainEntityDataIdList.forEach(mainEntityDataId ->{
            DynamicObject dyn = new DynamicObject(dataEntityType);
            dynMap.put(mainEntityDataId, dyn);
        });

        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Each history entity adds its fields to the same pre-created objects, so a field shared
        // by two entities keeps the value from the later one in register order.
        for (HistoryEntityModel historyEntityModel : historyEntityModelList) {
            putDynMap(mainEntityDataIdList, entityField, pageFieldsNameList, dynMap, statusFilter, historyEntityModel);
        }

        // Objects come back in HashMap order, not in the order of mainEntityDataIdList, so results
        // can't be matched to input ids by position.
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(dynMap.size());
        for (Map.Entry<Long, DynamicObject> entry : dynMap.entrySet()) {
            dynList.add(entry.getValue());
        }

        return dynList;
    }

    /**
     * Loads all active records of one history entity for the given ids in a single query and
     * merges each one into the pre-created object of its main entity id.
     */
    private void putDynMap (List<Long> mainEntityDataIdList, String entityField,
                            List<String> pageFieldsNameList, Map<Long, DynamicObject> dynMap,
                            QFilter statusFilter, HistoryEntityModel historyEntityModel) {

        String historyEntityNumber = historyEntityModel.getHisEntityNumber();
        MainEntityType historyEntityType = EntityMetadataCache.getDataEntityType(historyEntityNumber);
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(historyEntityType);
        changeListToString(fieldsNameList);
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(historyEntityNumber);
        QFilter entityFilter = null;
        String field ="";
        // field remembers which link was used, so each loaded record can be traced back to its
        // main entity id below.
        if (fieldsNameList.contains(entityField)) {
            entityFilter = new QFilter(entityField, "in", mainEntityDataIdList);
            field = entityField;
        } else {
            entityFilter = new QFilter("bo", "in", mainEntityDataIdList);
            field = "bo";
        }
        DynamicObject[] dys = baseServiceHelper.loadDynamicObjectArray(statusFilter, entityFilter);
        for (DynamicObject dyn : dys) {
            // 根据字段获取主实体id
            Long mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(dyn, field);
            // The id resolved from the record's link field selects the object the caller created;
            // the query filter restricts records to the requested ids.
            DynamicObject dynamicObject = dynMap.get(mainEntityId);

            //设置生效日期
            String bsedField = historyEntityModel.getBsedFieldName();
            if (pageFieldsNameList.contains(bsedField)) {
                dynamicObject.set(bsedField, dyn.get("bsed"));
            }
            String bsledField = historyEntityModel.getBsledFieldName();
            if (pageFieldsNameList.contains(bsledField)) {
                dynamicObject.set(bsledField, dyn.get("bsled"));
            }
            // 设置主实体数据上的值
            setDateToDynamicObject(dyn, fieldsNameList, pageFieldsNameList, dynamicObject);
            dynMap.put(mainEntityId, dynamicObject);
        }
    }


    /**
     * 根据历史实体数据，构造dataModle数据
     * @param dataModel 设置数据源
     * @param mainEntityDataId 主实体id
     * @param effectDate 有效日期
     */
    public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel, Long mainEntityDataId, Date effectDate) {

        // Same flow as the other overload, but for each history entity it takes the record whose
        // period covers effectDate and accepts datastatus "1" or "2".
        String type = getEntityType();
        String entityField = getMainEntityField();
        if (HRStringUtils.isEmpty(type) || HRStringUtils.isEmpty(entityField)) {
            return;
        }

        // 根据实体类型获取该实体下所有历史实体
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(type);
        MainEntityType mainEntityType = dataModel.getDataEntityType();
        // 获取页面模型上的主实体所有字段
        List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

        QFilter statusFilter = new QFilter("datastatus", "in", Lists.newArrayList("1", "2"));
        // History entities write into the same model one after another in register order, so a
        // field shared by two of them ends up with the later entity's value.
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String>fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            changeListToString(fieldsNameList);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            QFilter entityFilter = null;
            if (fieldsNameList.contains(entityField)) {
                entityFilter = new QFilter(entityField, "=", mainEntityDataId);
            } else {
                entityFilter = new QFilter("bo", "=", mainEntityDataId);
            }

            // The period is half-open. A record running from day 1 to day 10 matches an effectDate
            // of day 1 or day 5 but not day 10. A record with no end date matches any date on or
            // after its start.
            QFilter bsedFilter = new QFilter("bsed", "<=", effectDate);    //生效日期小于等于指定日期
            QFilter bsledFilter = new QFilter("bsled", ">", effectDate); //失效日期大于指定日期
            // or is called on bsledFilter itself, which is then passed to the query, so the
            // end-date condition accepts either a later end or none.
            bsledFilter.or(new QFilter("bsled", "is null", null)); //失效日期为空值
            DynamicObject dyn = serviceHelper.loadDynamicObject(statusFilter, entityFilter, bsledFilter, bsedFilter);
            if (dyn == null) {
                continue;
            }

            String bsedField = historyEntityModel.getBsedFieldName();
            if (pageFieldsNameList.contains(bsedField)) {
                dataModel.setValue(bsedField, dyn.get("bsed"));
            }
            String bsledField = historyEntityModel.getBsledFieldName();
            if (pageFieldsNameList.contains(bsledField)) {
                dataModel.setValue(bsledField, dyn.get("bsled"));
            }
            // 设置页面模型上的值
            setDateToDateModel(dyn,fieldsNameList, pageFieldsNameList,dataModel);
        }
    }

    /**
     * Copies raw data model values into a new object of the history entity, collections included
     * exactly as getValue returns them. Unlike the DynamicObject overload, it neither skips the
     * compare-ignore fields nor makes new collections.
     */
    private DynamicObject getHisDynamicObjectFromDataModel(IDataModel dataModel,
                                                           List<String> pageFieldsNameList,
                                                           List<String> fieldsNameList,
                                                           String hisEntityNumber) {

        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(hisEntityNumber));
        // 取得数据复制给持久化实体dynamicobject
        for (String fieldName : fieldsNameList) {
            // 跳过主实体没有的字段
            if (!pageFieldsNameList.contains(fieldName)) {
                continue;
            }

            dyn.set(fieldName, dataModel.getValue(fieldName));
        }

        // 设置主实体字段
        if (!fieldsNameList.contains(getMainEntityField())) {
            // When the history entity has no field named like the main entity field, the link goes
            // into "bo", taking whatever the model holds for that field.
            dyn.set("bo", dataModel.getValue(getMainEntityField()));
        }
        return dyn;
    }

    private DynamicObject getHisDynamicObjectFromDataModel(DynamicObject dataDyn,
                                                           List<String> pageFieldsNameList,
                                                           List<String> fieldsNameList,
                                                           String hisEntityNumber) {

        // Skips the fields in HistoryEntityUtils.getCompareIgnoreKeyList and any field the main
        // entity lacks; the rest go through setHisFieldValue.
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(hisEntityNumber));
        // 取得数据复制给持久化实体dynamicobject
        List<String> ignoreKeyList = HistoryEntityUtils.getCompareIgnoreKeyList();
        for (String fieldName : fieldsNameList) {
            if (ignoreKeyList.contains(fieldName)) {
                continue;
            }
            // 跳过主实体没有的字段
            if (!pageFieldsNameList.contains(fieldName)) {
                continue;
            }

            setHisFieldValue(dataDyn,dyn,fieldName);
        }

        // 设置主实体字段
        if (!fieldsNameList.contains(getMainEntityField())) {
            // Here the link is reduced to an id with HistoryEntityUtils.getDynamicObjectFieldId
            // before it is stored in "bo".
            Long objId = HistoryEntityUtils.getDynamicObjectFieldId(dataDyn, getMainEntityField());
            dyn.set("bo", objId);
        }
        return dyn;
    }

    /**
     * A collection is handled by whether the history type declares fieldName as an entity. Entries
     * are rebuilt with getNewEntry, and other collections go through getDynamicObjectCollection.
     * Every other value, reference objects included, is set as is and so stays shared with
     * dataDyn.
     */
    private void setHisFieldValue(DynamicObject dataDyn,  DynamicObject hisDyn, String fieldName) {
        Object value = dataDyn.get(fieldName);
        if (value instanceof DynamicObjectCollection) {
            // The cast requires hisDyn to be a top-level object, which holds for the objects the
            // builder methods create from a MainEntityType.
            MainEntityType mainEntityType = (MainEntityType) hisDyn.getDynamicObjectType();
            EntityType entryType = mainEntityType.getAllEntities().get(fieldName);
            if (entryType == null) {
                hisDyn.set(fieldName, getDynamicObjectCollection((DynamicObjectCollection) value));
            } else {
                hisDyn.set(fieldName, getNewEntry((DynamicObjectCollection) value, entryType));
            }
        } else {
            hisDyn.set(fieldName, value);
        }
    }

    private DynamicObjectCollection getNewEntry(DynamicObjectCollection entryColl, EntityType entryType) {
        // Returns null, not an empty collection, for an empty or null source.
        if (CollectionUtils.isEmpty(entryColl)) {
            return null;
        }
        DynamicObjectCollection newEntryObjColl = new DynamicObjectCollection();
        int count = 0;
        // All ids are generated in one call sized to the collection, and count indexes them in
        // iteration order, so the first row gets entryIds[0] and seq 0.
        long[] entryIds = ORM.create().genLongIds(entryType,entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject newEntry = new DynamicObject(entryType);
            HRDynamicObjectUtils.copy(entry,newEntry);
            newEntry.set("id",entryIds[count]);
            // The new row keeps the source row's parent rather than being tied to the target
            // object.
            newEntry.setParent(entry.getParent());
            try {
                // count++ is evaluated before set runs, so count still advances when the entry
                // type has no seq property and set throws. The rows then keep distinct ids, and
                // only seq is left unset.
                newEntry.set("seq", count++);
            } catch (Exception e) {
                logger.info("has not seq");
            }
            newEntryObjColl.add(newEntry);
        }
        return newEntryObjColl;
    }

    private void copyEntryValue(DynamicObject entry, DynamicObject newEntry) {
        DataEntityPropertyCollection propertyCollection = newEntry.getDataEntityType().getProperties();
        List<String> newEntryFieldNameList = Lists.newArrayListWithExpectedSize(propertyCollection.size());
        propertyCollection.forEach(property -> {
            String propName = property.getName();
            newEntryFieldNameList.add(propName);
        });
        DataEntityPropertyCollection entryPropertyCollection = entry.getDataEntityType().getProperties();
        List<String> entryFieldNameList = Lists.newArrayListWithExpectedSize(entryPropertyCollection.size());
        entryPropertyCollection.forEach(property -> {
            String propName = property.getName();
            entryFieldNameList.add(propName);
        });
        for (String fieldName : newEntryFieldNameList) {
            if (entryFieldNameList.contains(fieldName)) {
                if (HRStringUtils.lastIndexOfIgnoreCase(fieldName, "_id") > 0) {
                    String baseFieldName = HRStringUtils.substringBeforeLast(fieldName, "_id");
                    if (entryFieldNameList.contains(baseFieldName) && newEntryFieldNameList.contains(baseFieldName)) {
                        newEntry.set(fieldName,kd.hr.hbp.business.history.util.HistoryEntityUtils.getDynamicObjectFieldId(newEntry, baseFieldName));
                    }
                }
            }
        }
    }


    /**
     * 设置dataModel对象值
     * @param dyn 历史实例，数据来源
     * @param fieldsNameList hlk历史实体的字段
     * @param pageFieldsNameList dataModel 主实体字段
     * @param dataModel 目标model
     */
    private void setDateToDateModel(DynamicObject dyn, List<String> fieldsNameList,List<String> pageFieldsNameList,IDataModel dataModel) {
        // Only fields that both the history entity and the main entity have are written, each
        // through setFieldValue.
        for (String fieldsName : fieldsNameList) {
            // 跳过主实体没 有得字段
            if (!pageFieldsNameList.contains(fieldsName)) {
                continue;
            }

            Object value = dyn.get(fieldsName);
            setFieldValue(value, fieldsName, dataModel);
        }
    }

    /**
     * A reference object is written as its id, an entry collection goes directly onto the data
     * entity, and other collections go through setValue. A collection whose entity is not an
     * EntryType is left unset. A null value is skipped, so the model keeps what it had.
     */
    private void setFieldValue(Object value, String fieldName, IDataModel dataModel) {
        if (value instanceof DynamicObject) {
            dataModel.setValue(fieldName, HistoryEntityUtils.getDynamicObjectFieldId((DynamicObject) value, "id"));
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            MainEntityType mainEntityType = dataModel.getDataEntityType();
            EntityType entryType = mainEntityType.getAllEntities().get(fieldName);

            if (entryType == null) {
                dataModel.setValue(fieldName, getDynamicObjectCollection((DynamicObjectCollection) value));
            } else if (entryType instanceof EntryType){
                // Entries bypass setValue and are set on the underlying data entity, with new ids
                // from getNewEntry.
                dataModel.getDataEntity().set(fieldName, getNewEntry(((DynamicObjectCollection) value), entryType));
            }
            return;
        }
        if (value != null) {
            dataModel.setValue(fieldName, value);
        }
    }

    /**
     * Returns null for an empty collection, and also when
     * HistoryEntityUtils.checkNullInDynamicCollection returns false for the fbasedataid key.
     * Otherwise each row is copied into a new object of the same type, and the n-th row takes the
     * n-th generated pkid.
     */
    private Object getDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return null;
        }

        if (!HistoryEntityUtils.checkNullInDynamicCollection(dynamicObjectCollection, Lists.newArrayList("fbasedataid"))) {
            return null;
        }

        DynamicObjectCollection newDynamicObjectCollection = new DynamicObjectCollection();
        int count = 0;
        long[] newDynamicObjectCollectionIds = ORM.create().genLongIds(dynamicObjectCollection.getDynamicObjectType(), dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject newDynamicObject = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dynamicObject, newDynamicObject);
            newDynamicObject.set("pkid", newDynamicObjectCollectionIds[count]);
            newDynamicObjectCollection.add(newDynamicObject);
            count ++;
        }
        return newDynamicObjectCollection;
    }


    /**
     * Unlike setFieldValue, non-null values are set exactly as loaded, so reference fields keep
     * the loaded objects and collections are not copied.
     */
    private void setDateToDynamicObject(DynamicObject dyn, List<String> fieldsNameList,
                                        List<String> pageFieldsNameList,
                                        DynamicObject dynamicObject) {
        for (String fieldsName : fieldsNameList) {
            // 跳过主实体没 有得字段
            if (!pageFieldsNameList.contains(fieldsName)) {
                continue;
            }
            Object value = dyn.get(fieldsName);
            if (value != null) {
                dynamicObject.set(fieldsName, value);
            }
        }
    }

    private String changeListToString(List<String> nameList) {
        String convertString = "";
        for (String name : nameList) {
            if (HRStringUtils.isEmpty(convertString)) {
                convertString = name;
                continue;
            }
            convertString = convertString + "," + name;
        }
        return convertString;
    }

    /**
     * Name of the field that links a history record to its main entity; where a history entity
     * lacks it, "bo" is used instead.
     */
    protected String getMainEntityField() {
        return mainEntityField;
    }

    /**
     * Key under which HistoryEntityRegister lists the history entities that every method here
     * processes.
     */
    protected String getEntityType() {
        return entityType;
    }

    /**
     * Subclasses call this before the load-side methods, which return early while the value is
     * empty; it returns the value just stored.
     */
    protected String setMainEntityField(String mainEntityField) {
        this.mainEntityField = mainEntityField;
        return mainEntityField;
    }

    /**
     * Returns the value just stored; until it is set, the data model builder returns an empty map.
     */
    protected String setEntityType(String entityType) {
        this.entityType = entityType;
        return entityType;
    }

}
