/*
 * Reads the stored history records of one main entity type through HRBaseServiceHelper queries
 * built from QFilter conditions. Most queries ask HistoryEntityRegister for the history entities
 * registered under entityType, then pick a filter column for each one: mainEntityField if that
 * history entity's metadata lists it, otherwise "bo". Results are keyed by history entity number,
 * by object id, or by both, and some methods wrap them as EntityHisDynamicObjectModel lists. The
 * registed flag only steers the two QFilter-function queries, which then query entityType itself
 * instead of the registered list. The date queries match each object's record whose span from bsed
 * (inclusive) to bsled (exclusive) holds that object's given date.
 */
package kd.hr.hbp.business.history.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;

import com.google.common.collect.Lists;

/**
 * 查询实体历史数据的辅助类
 */
public class OrgHistoryHelper {

    /**
     * Key passed to HistoryEntityRegister to find the registered history entities; when registed
     * is false it is queried directly as an entity number.
     */
    private String entityType;

    /**
     * Preferred id column, used only for history entities whose metadata contains a field of this
     * name; any other history entity is filtered and keyed on "bo" instead.
     */
    private String mainEntityField;

    /**
     * 是否已经注册
     */
    private boolean registed = true;


    /**
     * Keeps the default of treating entityType as a main entity with registered history entities.
     */
    public OrgHistoryHelper(String entityType, String mainEntityField) {
        this(entityType, mainEntityField, true);

    }

    /**
     * Passing false makes the QFilter-function queries read entityType itself as the history
     * entity.
     */
    public OrgHistoryHelper(String entityType, String mainEntityField, boolean registed) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
        this.registed = registed;
    }

    /**
     * 根据lme事件id获取实体的历史元素
     * @param lme
     * @return
     */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByLmeEventId(Long lme){
        // Yields at most one record per history entity, keyed by history entity number, matching
        // the "lme" property.
        return getEntityHistoryDynamicObjectByEventIdAndEventProperty("lme", lme);
    }

    /**
     * 根据ce事件id获取实体的历史元素
     *
     * @param ce
     * @return
     */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByCeEventId(Long ce) {
        return getEntityHistoryDynamicObjectByEventIdAndEventProperty("ce", ce);
    }

    /**
     * The filter built here ignores the id column chosen for each history entity and always
     * compares eventPro with eventId.
     */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByEventIdAndEventProperty(String eventPro, Long eventId) {
        return getSingleEntityHistoryDynamicObjectByQFilter(id -> new QFilter(eventPro, "=", eventId));
    }

    public Map<String, DynamicObject> getSingleEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> qfFunc){
        // Holds one record per history entity; entities with no match get no key.
        Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(12);
        queryEntityHistoryDynamicObject(hisEntityNumber -> {
            return getEntityHistoryDynamicObject(qfFunc, hisEntityNumber);
        }, (hisEntityNumber, dyn) -> {
            if (Objects.nonNull(dyn)) {
                // Only the first non-null record of the query result is kept, so any further
                // matches in the same history entity are dropped; no sort order is requested, so
                // which one wins follows the query's return order.
                Arrays.stream(dyn).filter(Objects::nonNull).findFirst().ifPresent(dy -> resultMap.put(hisEntityNumber, dy));
            }

        });
        return resultMap;
    }

    /**
     * Selects every field listed in the history entity's metadata as one comma-joined string, and
     * passes the chosen id column to qfFunc so the caller can build its filter on the column that
     * entity actually has.
     */
    private DynamicObject[] getEntityHistoryDynamicObject(Function<String, QFilter> qfFunc, String hisEntityNumber) {
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
        String fieldsNameString = changeListToString(fieldsNameList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
        String idProp = null;
        if (fieldsNameList.contains(this.mainEntityField)) {
            idProp = this.mainEntityField;
        } else {
            idProp = "bo";
        }
        QFilter filter = qfFunc.apply(idProp);
        return serviceHelper.query(fieldsNameString, new QFilter[]{filter});
    }

    /**
     * 根据过滤方法查询所有数据
     * @param qfFunc
     * @return
     */
    public Map<String, List<DynamicObject>> getEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> qfFunc){
        // Every queried history entity gets a key, even when its list is empty, unlike the
        // single-record variant.
        Map<String, List<DynamicObject>> resultMaps = Maps.newHashMapWithExpectedSize(16);
        queryEntityHistoryDynamicObject(hisEntityNumber -> {
            return getEntityHistoryDynamicObject(qfFunc, hisEntityNumber);
        }, (hisEntityNumber, dyn) -> resultMaps.put(hisEntityNumber, Lists.newArrayList(dyn)));
        return resultMaps;
    }

    /**
     * Runs funcQuery and then consumerQuery once per history entity number, in the order the
     * register returns them; when not registered, it makes exactly one call, using entityType as
     * the entity number.
     */
    private void queryEntityHistoryDynamicObject(Function<String, DynamicObject[]> funcQuery, BiConsumer<String, DynamicObject[]> consumerQuery) {
        if (this.registed) {
            List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
            for (HistoryEntityModel historyEntityModel : historyEntityModels) {
                String hisEntityNumber = historyEntityModel.getHisEntityNumber();
                DynamicObject[] dyn = funcQuery.apply(hisEntityNumber);
                consumerQuery.accept(hisEntityNumber, dyn);
            }
        } else {
            DynamicObject[] dyn = funcQuery.apply(entityType);
            consumerQuery.accept(entityType, dyn);
        }
    }

    /**
     * Always walks the registered history entities, whatever registed is, and stops at the first
     * one where a record matches; an empty registered list gives false without any query.
     */
    public boolean isExistsEntityHistoryByQFilters(Function<String, QFilter> qfFunc){
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        HRBaseServiceHelper serviceHelper = null;
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            String idProp = null;
            if (fieldsNameList.contains(this.mainEntityField)) {
                idProp = this.mainEntityField;
            } else {
                idProp = "bo";
            }
            if (serviceHelper.isExists(qfFunc.apply(idProp))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据组织id及数据状态获取实体的历史元素
     * @param orgIds
     * @param dataStatus
     * @return
     */
    public List<EntityHisDynamicObjectModel> getEntityHistoryDynamicObjectByOrgIds(List<Long> orgIds, String dataStatus) {
        // The register lookup runs before the empty check, but with no org ids the method returns
        // an empty list without querying.
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        if(orgIds.size() == 0) {
            return new ArrayList<EntityHisDynamicObjectModel>();
        }
        // Maps org id to a map of history entity number to that org's record in that entity.
        Map<Long, Map<String, DynamicObject>> resultMap = new HashMap<>();
        QFilter statusFilter = new QFilter("datastatus", "=", dataStatus);
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisMainEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldNameList = HistoryEntityUtils.getFieldsNameList(hisMainEntityType);
            String fieldsNameString = changeListToString(fieldNameList);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            QFilter mainEntityFilter = null;
            if (fieldNameList.contains(this.mainEntityField)) {
                mainEntityFilter = new QFilter(this.mainEntityField, "in", orgIds);
            } else {
                mainEntityFilter = new QFilter("bo", "in", orgIds);
            }
            // Both the status filter and the id filter must match; all metadata fields are
            // selected.
            DynamicObject[] dyn = serviceHelper.query(fieldsNameString, new QFilter[] {statusFilter, mainEntityFilter});
            putReSultMap(resultMap, hisEntityNumber, fieldNameList, dyn);
        }
        // 将resultMap转为EntityHisDynamicObjectModel
        List<EntityHisDynamicObjectModel> models = Lists.newArrayListWithExpectedSize(resultMap.size());
        // Yields one model per org id that had a record in at least one history entity; org ids
        // with no records do not appear.
        for(Map.Entry<Long, Map<String, DynamicObject>> orgEntry : resultMap.entrySet()) {
            EntityHisDynamicObjectModel model = new EntityHisDynamicObjectModel(orgEntry.getKey(), orgEntry.getValue());
            models.add(model);
        }
        return models;
    }

    /**
     * Groups records by object id and then by history entity number. If one history entity returns
     * two records for the same org, the later one in array order replaces the earlier: records A
     * and B both for org 5 in entity X leave {5: {X: B}}.
     */
    private void putReSultMap(
        Map<Long, Map<String, DynamicObject>> resultMap,
        String hisEntityNumber, List<String> fieldsNameList, DynamicObject[] dyn) {
        for(DynamicObject dyc : dyn) {
            Long orgId = 0L;
            if (fieldsNameList.contains(this.mainEntityField)) {
                // The id is read through HistoryEntityUtils because the main entity field can hold
                // a reference rather than a plain number.
                orgId = HistoryEntityUtils.getDynamicObjectFieldId(dyc, mainEntityField);
            } else {
                orgId = dyc.getLong("bo");
            }
            Map<String, DynamicObject> entityHistoryMap = resultMap.get(orgId);
            if (entityHistoryMap == null) {
                entityHistoryMap = new HashMap<>();
            }
            entityHistoryMap.put(hisEntityNumber, dyc);
            // Needed to store a newly created inner map; for an existing one it re-puts the same
            // map.
            resultMap.put(orgId, entityHistoryMap);
        }
    }

    /**
     * 根据对象id获取对象对应的一级变动记录（获取行政组织变动记录）
     * @param hisEntityNum
     * @param orgIdList
     * @param dataStatus
     * @return
     */
    public Map<Long, DynamicObject> getEntityHistoryDynamicObjectByObjIds(String hisEntityNum, List<Long> orgIdList, String dataStatus){
        // Queries the single history entity named by the caller instead of the registered list, so
        // its result has at most one record per object id.
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(orgIdList.size());
        QFilter statusFilter = new QFilter("datastatus", "=", dataStatus);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(hisEntityNum);
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(dataEntityType);
        String fieldsNameString = changeListToString(fieldsNameList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNum);
        QFilter entityFilter = null;
        if (fieldsNameList.contains(this.mainEntityField)) {
            entityFilter = new QFilter(this.mainEntityField, "in", orgIdList);
        } else {
            entityFilter = new QFilter("bo", "in", orgIdList);
        }
        DynamicObject[] dynamicObjects = serviceHelper.query(fieldsNameString, new QFilter[] {statusFilter, entityFilter});
        for (DynamicObject dynamic : dynamicObjects) {
            Long orgId = 0L;
            if (fieldsNameList.contains(this.mainEntityField)) {
                // The field value is either a referenced DynamicObject, whose "id" is taken, or a
                // Long used as it is; a null value leaves orgId at 0, so every such record is
                // stored under key 0 and only the last survives.
                Object orgDynData = dynamic.get(this.mainEntityField);
                if(orgDynData != null) {
                    if(orgDynData instanceof DynamicObject) {
                        orgId = ((DynamicObject)orgDynData).getLong("id");
                    }else {
                        orgId = (Long)orgDynData;
                    }
                    
                }
            } else {
                orgId = dynamic.getLong("bo");
            }
            // A later record for the same object id replaces the earlier one.
            resultMap.put(orgId, dynamic);
        }
        return resultMap;
    }


    /**
     * 根据对象主id获取变动实体对应变动记录vid
     * @param idList
     * @return
     */
    public Map<Long, Map<String, Long>> getHisVidMap(List<Long> idList) {
        // Returns object id to (history entity number to record id), reading only the filter
        // column and "id" for records with datastatus "1".
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        // An empty id list returns an empty map before any history entity is queried.
        if (CollectionUtils.isEmpty(idList)) {
            return new HashMap<>();
        }
        Map<Long, Map<String, Long>> orgvidMap = Maps.newHashMapWithExpectedSize(idList.size());
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        historyEntityModels.forEach(historyEntityModel -> {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            String filterField = "";
            QFilter entityFilter = null;
            if (fieldsNameList.contains(this.mainEntityField)) {
                filterField = this.mainEntityField;
            } else {
                filterField = "bo";
            }
            entityFilter = new QFilter(filterField, "in", idList);
            // queryOriginalArray reads the selected columns as they are stored, so the filter
            // column is read here with getLong rather than as a reference object.
            DynamicObject[] dys = serviceHelper.queryOriginalArray(filterField + ", id", new QFilter[]{statusFilter, entityFilter});
            for (DynamicObject dyn : dys) {
                Long bo = dyn.getLong(filterField);
                Long vid = dyn.getLong("id");
                Map<String, Long> vidMap = orgvidMap.get(bo);
                // A fresh inner map is created both when the id has none yet and when its map is
                // empty; for example, id 100 with record 7 in X and record 9 in Y ends as {100:
                // {X: 7, Y: 9}}.
                if (vidMap == null || vidMap.isEmpty()) {
                    vidMap = Maps.newHashMapWithExpectedSize(idList.size());
                }
                vidMap.put(hisEntityNumber, vid);
                orgvidMap.put(bo, vidMap);
            }
        });
        return orgvidMap;
    }

    /**
     * 根据对象id和对应的时间获取实体的历史元素
     * @param objIds
     * @param bsedMap
     * @return
     */
    public List<EntityHisDynamicObjectModel> getEntityHistoryDynamicObjectByBsed(List<Long> objIds, Map<Long, Date> bsedMap) {
        // Same grouping as getEntityHistoryDynamicObjectByOrgIds, but it accepts datastatus "1",
        // "0" or "2", picks each object's record valid on its date in bsedMap, and loads whole
        // objects instead of a field list.
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        Map<Long, Map<String, DynamicObject>> resultMap = new HashMap<>();
        QFilter statusFilter = new QFilter("datastatus", "in",new String[]{"1", "0", "2"});
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            QFilter entityFilter = null;
            if (fieldsNameList.contains(this.mainEntityField)) {
                entityFilter = this.getboFilters(objIds, this.mainEntityField, bsedMap);
            } else {
                entityFilter = this.getboFilters(objIds, "bo", bsedMap);
            }
            // getboFilters returns null only for an empty objIds, so every history entity is
            // skipped and the result is an empty list.
            if (entityFilter == null) {
                continue;
            }
            DynamicObject[] dyn = serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, entityFilter});
            putReSultMap(resultMap, hisEntityNumber, fieldsNameList, dyn);
        }
        // 将resultMap转为EntityHisDynamicObjectModel
        List<EntityHisDynamicObjectModel> models = Lists.newArrayListWithExpectedSize(resultMap.size());
        for(Map.Entry<Long, Map<String, DynamicObject>> orgEntry : resultMap.entrySet()) {
            EntityHisDynamicObjectModel model = new EntityHisDynamicObjectModel(orgEntry.getKey(), orgEntry.getValue());
            models.add(model);
        }
        return models;
    }

    /**
     * 根据对象id和对应的时间获取当前实体id的历史元素，批量查询，返回结果为map
     *
     * @param objIds  对象id
     * @param bsedMap 对象id为key，Date对象为value的map
     * @return
     */
    public Map<Long, DynamicObject> getEntityHistoryDynamicObjectByBsed(String hisEntityNumber, List<Long> objIds, Map<Long, Date> bsedMap) {
        // Single-entity form of the date query: the history entity is named by the caller and the
        // result is keyed by object id only.
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(objIds.size());
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0", "2"});
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
        List<String> fieldNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
        changeListToString(fieldNameList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
        QFilter entityFilter = null;
        if (fieldNameList.contains(this.mainEntityField)) {
            entityFilter = this.getboFilters(objIds, this.mainEntityField, bsedMap);
        } else {
            entityFilter = this.getboFilters(objIds, "bo", bsedMap);
        }
        if (null != entityFilter) {  // 过滤可能为空
            DynamicObject[] dynArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, entityFilter});
            for (DynamicObject dyc : dynArr) {
                Long orgId = 0L;
                if (fieldNameList.contains(this.mainEntityField)) {
                    Object orgDynData = dyc.get(this.mainEntityField);
                    if (orgDynData != null) {
                        // As in getEntityHistoryDynamicObjectByObjIds, a reference yields its
                        // "id", a raw value is cast to Long, and a null leaves key 0.
                        if (orgDynData instanceof DynamicObject) {
                            orgId = ((DynamicObject) orgDynData).getLong("id");
                        } else {
                            orgId = (Long) orgDynData;
                        }
                    }
                } else {
                    orgId = dyc.getLong("bo");
                }
                // When more than one record matches the same object, the last one loaded replaces
                // the others.
                resultMap.put(orgId, dyc);

            }
        }
        return resultMap;
    }

    /**
     * 根据对象id和对应的时间获取当前实体id在目标时间之前最新的历史元素
     * @param hisEntityNumber
     * @param boList                 对象id
     * @param boTargetDateMap   目标时间
     * @return
     */
    public List<DynamicObject> getEntityHistoryDatasBeforeTargetDate(String hisEntityNumber, List<Long> boList, Map<Long, Date> boTargetDateMap) {
        // Always filters on "bo" with datastatus "1" or "0" (the two joined by OR in one filter)
        // and sorts by bsed descending. This way, for each bo, the first record found whose bsed
        // is not after the target date is the latest one at or before it.
        QFilter boFilter = new QFilter("bo", "in", boList);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        statusFilter.or(new QFilter("datastatus", "=", "0"));

        String fieldsNameString = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
        DynamicObject[] hisEntityDatas = serviceHelper.query(fieldsNameString, new QFilter[]{boFilter, statusFilter}, "bsed desc");
        List<DynamicObject> resultList = new ArrayList<>();


        // The result follows boList order, holds at most one record per bo and skips any bo with
        // no record on or before its date; for a bo with bsed values d1 < d2 < d3 and a target
        // date between d2 and d3, the scan passes d3, stops at d2 and adds it.
        boList.forEach((bo) -> {
            Date targetDate = boTargetDateMap.get(bo);
            for (DynamicObject hisEntityData : hisEntityDatas) {
                Long entityDataBo = hisEntityData.getLong("bo");
                Date bsed = hisEntityData.getDate("bsed");
                // Each bo that has records needs an entry in boTargetDateMap, because compareTo is
                // called on that date once the bo matches.
                if (entityDataBo.equals(bo) && targetDate.compareTo(bsed) >= 0) {
                    resultList.add(hisEntityData);
                    break;
                }

            }
        });
        return resultList;
    }

    /**
     * 根据对象id和当前时间 获取实体id的历史元素
     *
     * @param hisEntityNumber
     * @param boList   对象id
     * @param bsedMap  对象的目标时间
     * @return map  key ：bo
     */
    public Map<Long, DynamicObject> getHistoryDatasByBoWithBsed(String hisEntityNumber, List<Long> boList, Map<Long, Date> bsedMap) {
        QFilter statusFilter = new QFilter("datastatus", "in",
                new String[]{"1", "0", "2"});
        QFilter boFilters = null;

        // Same window as getboFilters but always on the bo field. With an empty boList, boFilters
        // stays null and nothing is loaded.
        for (Long bo : boList) {
            QFilter boFilter = new QFilter("bo", "=", bo);
            boFilter.and(new QFilter("bsed", "<=", bsedMap.get(bo)));
            boFilter.and(new QFilter("bsled", ">", bsedMap.get(bo)));

            if (boFilters == null) {
                boFilters = boFilter;
                continue;
            }
            boFilters.or(boFilter);
        }
        if (boFilters == null) {
            return new HashMap<>();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
        DynamicObject[] datas = serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, boFilters});

        // Keyed by bo; if two loaded records share a bo, the later one replaces the earlier.
        Map<Long, DynamicObject> dataMap = new HashMap<>();
        Arrays.stream(datas).forEach((data) -> {
            Long bo = data.getLong("bo");
            dataMap.put(bo, data);
        });
        return dataMap;
    }

    /**
     * Builds, for each bo, field = bo AND bsed <= date AND bsled > date, and ORs these together;
     * for bo 1 with date t it matches the record of 1 whose span holds t. An empty boList returns
     * null, and callers check for it.
     */
    private QFilter getboFilters(List<Long> boList, String field, Map<Long, Date> bsedMap) {
        QFilter boFilters = null;
        for (Long bo : boList) {
            QFilter boFilter = new QFilter(field, "=", bo);
            // The and and or calls are used for their effect on the filter they are called on;
            // their return values are not kept, so the first bo's filter becomes the combined
            // filter.
            boFilter.and(new QFilter("bsed", "<=", bsedMap.get(bo)));
            boFilter.and(new QFilter("bsled", ">", bsedMap.get(bo)));

            if (boFilters == null) {
                boFilters = boFilter;
                continue;
            }
            boFilters.or(boFilter);
        }
        return boFilters;
    }

    /**
     * Joins the names with commas, for example [id, bo, bsed] becomes "id,bo,bsed"; an empty list
     * gives an empty string.
     */
    private String changeListToString(List<String> nameList) {
        String convertString = "";
        for (String name : nameList) {
            if (HRStringUtils.isEmpty(convertString)) {
                convertString = name;
            } else {
                convertString = convertString + "," + name;
            }
        }
        return convertString;
    }

}
