/*
 * Records history versions for one main entity by turning changed business objects into rows for
 * each registered history entity, then passing those rows to a handler service per history entity.
 * The constructor reads the registered history entity models, creates a handler for each, and
 * sorts the handlers into composition main-part, composition other-part and plain maps; these maps
 * do not change after construction. Each batch method first builds history objects, gives them
 * event ids and saves any new event rows, and only then calls the services. Most methods call the
 * services in the order plain, main-part, other-part, but `batchEffectBoDataHis(List, String)`
 * calls main-part, other-part, then plain. All builders share one `SDF` to cut prepare-effect
 * dates down to the day.
 */
package kd.hr.hbp.business.history.facade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.service.CompositionAttachService;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityFieldValueConverter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.history.model.ModifyHistoryObjectInfoModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRTypesContainer;

public class EntityHistoryFacade {
    /**
     * Shared by every builder in this instance: formatting and then parsing with this day-only
     * pattern drops the time of day before a date is stored in "bsed".
     */
    private SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
    private final static Log logger = LogFactory.getLog(EntityHistoryFacade.class);

    /**
     * The main entity's name as a string, not metadata. It is the key for the history registry
     * lookup, the converter and `OrgHistoryHelper`.
     */
    private String entityType;//主实体
    /**
     * Every history entity registered for `entityType`. Its order sets the order of the three
     * service maps, and the Bo builders make one history object per entry for each input model.
     */
    private List<HistoryEntityModel> historyEntityModels;//其他实体对应的历史实体
    /**
     * Keyed by history entity number. Each key from `getAttachService` lands in exactly one of the
     * three maps, so a number-specific lookup finds at most one service.
     */
    private Map<String, CompositionAttachService> mainPartServiceMap;//主部分实体
    private Map<String, CompositionAttachService> otherPartServiceMap;//其他部分实体
    private Map<String, AbstractAttachService> normalServiceMap;//正常实体
    /**
     * Name of the field on a modified object that holds the main entity, either as a reference
     * object or as a raw id. It is read by `getMainEntityIdFromDyn` and passed to the converter,
     * the helper and the deletion calls.
     */
    private String mainEntityField;

    /**
     * 根据实体获取历史实体相关信息
     *
     * @param entityName
     * @param mainEntityField
     */
    public EntityHistoryFacade(String entityName, String mainEntityField) {
        // Every field is set here and never reassigned afterwards, so one facade serves a single
        // main entity and main-entity field.
        this.entityType = entityName;
        this.mainEntityField = mainEntityField;
        // The registry list is also what `getAttachService` walks, so a history entity with no
        // registry entry gets neither a service nor history objects.
        this.historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityName);
        this.mainPartServiceMap = new LinkedHashMap<>();
        this.otherPartServiceMap = new LinkedHashMap<>();
        this.normalServiceMap = new LinkedHashMap<>();
        // The `LinkedHashMap` returned keeps registry order, and the copies below keep that order
        // within each of the three maps.
        Map<String, AbstractAttachService> attachServiceMap = getAttachService();
        Iterator<Map.Entry<String, AbstractAttachService>> entityIterator = attachServiceMap.entrySet().iterator();

        while (entityIterator.hasNext()) {
            Map.Entry<String, AbstractAttachService> entityEntry = entityIterator.next();
            AbstractAttachService attachService = entityEntry.getValue();
            // A composition service goes to the main-part or other-part map according to its
            // `getIsMainPart` flag. Every other service goes to the plain map.
            if (attachService instanceof CompositionAttachService) {
                Boolean isMainPart = ((CompositionAttachService) attachService).getIsMainPart();
                if (isMainPart) {
                    this.mainPartServiceMap.put(entityEntry.getKey(), (CompositionAttachService) attachService);
                } else {
                    this.otherPartServiceMap.put(entityEntry.getKey(), (CompositionAttachService) attachService);
                }
            } else {
                this.normalServiceMap.put(entityEntry.getKey(), attachService);
            }
        }
    }

    /**
     * Being private, it forces outside callers to supply the entity name and the main-entity
     * field.
     */
    private EntityHistoryFacade() {
    }

    /**
     * 批量新增非列表数据历史数据
     *
     * @param historyOrgInfoMdoels
     */
    public void batchAddNewBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // Returns one list per registered history entity, with one object per input model in input
        // order. The builder has already saved any new event rows before the services run.
        Map<String, List<DynamicObject>> dynListMap = getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
        // A service whose entity number has no list is skipped, so a history entity with no data
        // for this batch gets no call.
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchAddNewBoDataHis(dynList);
            }
        });

        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchAddNewBoDataHis(dynList);
            }
        });

        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchAddNewBoDataHis(dynList);
            }
        });
    }

    /**
     * 批量保存非列表数据历史数据
     *
     * @param historyOrgInfoMdoels
     */
    public Map<String, Object> batchSaveNewBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // Filled by `setHisVid` as a side effect of the builder below: main object id string →
        // (history entity number → newly generated row id). Example: models with ids "100" and
        // "200" and two registered history entities give two entries, each holding two ids.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(historyOrgInfoMdoels.size());

        Map<String, List<DynamicObject>> dynListMap = getHistoryDynamicObjectBeforeSaveNewBoDatas(historyOrgInfoMdoels, result);
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveNewBoDataHis(dynList);
            }
        });

        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveNewBoDataHis(dynList);
            }
        });

        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveNewBoDataHis(dynList);
            }
        });

        return result;
    }

    /**
     * 批量更新非列表数据历史数据
     *
     * @param modifyHistoryObjectInfoModels
     */
    public void batchUpdateNewBoDataHis(List<ModifyHistoryObjectInfoModel> modifyHistoryObjectInfoModels) {
        // History entity number → every vid named for that entity by any model. Built first so
        // that each history table is loaded with a single query.
        Map<String, List<Long>> vidListMap = Maps.newHashMapWithExpectedSize(modifyHistoryObjectInfoModels.size());
        Map<String, List<DynamicObject>> hisDynListMap = Maps.newHashMapWithExpectedSize(16);

        // Example: model A has {h1:11, h2:21} and model B has {h1:12}; the merge gives h1:[11,12]
        // and h2:[21].
        modifyHistoryObjectInfoModels.forEach(model -> setVidListMap(vidListMap, model.getVidMap()));
        vidListMap.forEach((hisEntityNumber, vidList) -> {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            // Loads the stored history rows by id. These are the objects that are modified and
            // then handed to the services.
            DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(vidList.toArray(new Long[0]));
            hisDynListMap.put(hisEntityNumber, Arrays.stream(dys).collect(Collectors.toList()));
        });

        // Must follow the load: for each model, the new field values are written onto the loaded
        // rows whose id matches that model's vid.
        modifyHistoryObjectInfoModels.forEach(model -> {
            DynamicObject modifyDynamicObject = model.getModifyDynamicObject();
            MainEntityType mainEntityType = (MainEntityType) modifyDynamicObject.getDataEntityType();
            // Field names of the modified object's own entity. Only history fields that also
            // appear in this list are copied.
            List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);
            Map<String, Long> vidMap = model.getVidMap();
            vidMap.forEach((number, vid) -> setNewFieldValueToHisDyn(number, vid, pageFieldsNameList, modifyDynamicObject, hisDynListMap));
        });

        // The lists here hold the loaded and updated rows, not newly assembled objects as in the
        // add and save methods.
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = hisDynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchUpdateNewBoDataHis(dynList);
            }
        });

        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = hisDynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchUpdateNewBoDataHis(dynList);
            }
        });

        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = hisDynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchUpdateNewBoDataHis(dynList);
            }
        });
    }

    /**
     * Builds an empty object of `entityName` and copies the history object's values into it with
     * `HRDynamicObjectUtils.copy`. It does not save anything.
     */
    protected DynamicObject genCurrentDynamicObject(String entityName, DynamicObject hisDynamic) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dynamic = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(hisDynamic, dynamic);

        return dynamic;
    }

    /**
     * Finds the loaded rows of history entity `number` whose id equals `vid`, then copies each
     * field of that history entity onto them, skipping fields in the compare-ignore list and
     * fields the modified object's entity lacks.
     */
    private void setNewFieldValueToHisDyn(String number, Long vid, List<String> pageFieldsNameList,
                                          DynamicObject modifyDynamicObject, Map<String, List<DynamicObject>> hisDynListMap) {
        // Never null here: every number in a model's vidMap was also fed to `setVidListMap`, so it
        // has a loaded list.
        List<DynamicObject> hisDynList = hisDynListMap.get(number);
        hisDynList.forEach(hisDyn -> {
            Long hisVid = hisDyn.getLong("id");
            // `Long.equals` compares the values, so two different boxed objects with the same id
            // still match.
            if (hisVid.equals(vid)) {
                MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(number);
                List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
                List<String> ignoreKeyList = HistoryEntityUtils.getCompareIgnoreKeyList();

                for (String fieldName : fieldsNameList) {
                    if (!ignoreKeyList.contains(fieldName)) {
                        if (pageFieldsNameList.contains(fieldName)) {
                            setHisFieldValue(modifyDynamicObject, hisDyn, fieldName);
                        }
                    }
                }
            }
        });
        hisDynListMap.put(number, hisDynList);
    }

    /**
     * Copies one field from the data object to the history object. A collection value that names
     * an entry entity of the history type is rebuilt by `getNewEntry`, so the history row gets its
     * own entry rows with fresh ids.
     */
    private void setHisFieldValue(DynamicObject dataDyn, DynamicObject hisDyn, String fieldName) {
        Object value = dataDyn.get(fieldName);
        if (value instanceof DynamicObjectCollection) {
            MainEntityType mainEntityType = (MainEntityType) hisDyn.getDynamicObjectType();
            // Looks up the entity by field name. A null result means the collection is not an
            // entry entity of the history type, and the collection is then set as it is.
            EntityType entryType = mainEntityType.getAllEntities().get(fieldName);
            if (entryType == null) {
                hisDyn.set(fieldName, value);
            } else {
                hisDyn.set(fieldName, getNewEntry((DynamicObjectCollection) value, entryType));
            }
        } else {
            hisDyn.set(fieldName, value);
        }
    }

    /**
     * Returns copies of every row in entryColl, each with a new id and, where the entry has one,
     * a sequence number starting at 0.
     */
    private DynamicObjectCollection getNewEntry(DynamicObjectCollection entryColl, EntityType entryType) {
        DynamicObjectCollection newEntryObjColl = new DynamicObjectCollection();
        int count = 0;
        // Generates one id per source row up front. `count` indexes this array and also supplies
        // the seq value, so row n gets `entryIds[n]`. Example: three rows get ids a, b, c and seq
        // 0, 1, 2.
        long[] entryIds = ORM.create().genLongIds(entryType, entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject newEntry = new DynamicObject(entryType);
            HRDynamicObjectUtils.copy(entry, newEntry);
            newEntry.set("id", entryIds[count]);
            try {
                // count++ is evaluated before set is called, so the counter still moves on when the
                // entry has no seq field and set throws. Each row therefore keeps its own id.
                newEntry.set("seq", count++);
            } catch (Exception exception) {
                // A row without seq is still added after this log, keeping its copied values and
                // new id.
                logger.info("has not seq");
            }
            newEntryObjColl.add(newEntry);
        }
        return newEntryObjColl;
    }

    /**
     * Appends each vid to the list for its history entity number, creating the list the first time
     * that number is seen.
     */
    private void setVidListMap(Map<String, List<Long>> vidListMap, Map<String, Long> vidMap) {
        vidMap.forEach((number, vid) -> {
            List<Long> vidList = vidListMap.get(number);
            if (vidList == null) {
                vidList = Lists.newArrayListWithExpectedSize(16);
            }
            vidList.add(vid);
            vidListMap.put(number, vidList);
        });
    }

    /**
     * 批量保存并生效非列表数据历史数据
     *
     * @param historyOrgInfoMdoels
     */
    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // Uses the same builder as `batchAddNewBoDataHis`, so objects get a day-cut "bsed", a "bo"
        // where they lack one and the event id in "ce" before the save-and-effect call.
        Map<String, List<DynamicObject>> dynListMap = getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveAndEffectBoDataHis(dynList);
            }
        });

        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveAndEffectBoDataHis(dynList);
            }
        });

        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveAndEffectBoDataHis(dynList);
            }
        });

    }

    /**
     * 批量修改生效非列表数据历史数据
     *
     * @param historyOrgInfoMdoels
     */
    public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // Uses the compare-based builder, so a history entity receives a row only when
        // `compareHistoryDynamicObject` produced one for it.
        Map<String, List<DynamicObject>> dynListMap = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchModifyAndEffectBoDatas(dynList);
            }
        });

        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchModifyAndEffectBoDatas(dynList);
            }
        });

        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchModifyAndEffectBoDatas(dynList);
            }
        });
    }

    /**
     * Limited to one history entity number. Because a number sits in at most one map, at most one
     * of the three runner calls reaches a service.
     */
    public void batchModifyAndEffectBoDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // The builder still assembles rows for all registered entities and saves the events. Only
        // the dispatch is limited to `hisEntityNumber`.
        Map<String, List<DynamicObject>> dynListMap = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        attachServiceModifyRunner(this.normalServiceMap.get(hisEntityNumber), dynListMap, hisEntityNumber);
        attachServiceModifyRunner(this.mainPartServiceMap.get(hisEntityNumber), dynListMap, hisEntityNumber);
        attachServiceModifyRunner(this.otherPartServiceMap.get(hisEntityNumber), dynListMap, hisEntityNumber);
    }

    /**
     * Does nothing when the service is absent from the given map or when no list was built for
     * that number.
     */
    private void attachServiceModifyRunner(AbstractAttachService attachService, Map<String, List<DynamicObject>> dynListMap, String hisEntityNumber) {
        Optional.ofNullable(attachService).ifPresent(service -> {
            Optional.ofNullable(dynListMap.get(hisEntityNumber)).ifPresent(dynList -> {
                service.batchModifyAndEffectBoDatas(dynList);
            });
        });
    }

    /**
     * 批量新增列表数据历史数据
     *
     * @param historyOrgInfoMdoels
     */
    public void batchAddNewDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // Works on list data through the compare-based builder, so only rows that differ from the
        // currently effective history go to the services.
        Map<String, List<DynamicObject>> dynListMap = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchAddNewDataHis(dynListMap.get(entityNumber));
            }
        });
        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchAddNewDataHis(dynListMap.get(entityNumber));
            }
        });
        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchAddNewDataHis(dynListMap.get(entityNumber));
            }
        });
    }

    /**
     * 批量保存并生效列表数据历史数据
     *
     * @param historyOrgInfoMdoels
     */
    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // Same compare-based builder as `batchAddNewDataHis`. Only the service call differs.
        Map<String, List<DynamicObject>> dynListMap = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveAndEffectDataHis(dynListMap.get(entityNumber));
            }
        });
        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveAndEffectDataHis(dynListMap.get(entityNumber));
            }
        });
        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            List<DynamicObject> dynList = dynListMap.get(entityNumber);
            if (dynList != null) {
                attachService.batchSaveAndEffectDataHis(dynListMap.get(entityNumber));
            }
        });
    }

    /**
     * 批量作废非列表数据历史数据
     *
     * @param eventIds
     */
    public void batchDiscardBoDataHis(List<Long> eventIds) {
        // No per-entity filtering: every service in all three maps receives the full event id
        // list.
        this.normalServiceMap.forEach((entityNumber, attachService) ->
                attachService.batchDiscardBoDataHis(eventIds));
        this.mainPartServiceMap.forEach((entityNumber, attachService) ->
                attachService.batchDiscardBoDataHis(eventIds));
        this.otherPartServiceMap.forEach((entityNumber, attachService) ->
                attachService.batchDiscardBoDataHis(eventIds));
    }

    /**
     * 批量作废列表数据历史数据
     *
     * @param eventIds
     */
    public void batchDiscardDataHis(List<Long> eventIds) {
        // As with the Bo variant, each service gets the whole list and decides for itself which
        // rows belong to those events.
        this.normalServiceMap.forEach((entityNumber, attachService) ->
                attachService.batchDiscardDataHis(eventIds));
        this.mainPartServiceMap.forEach((entityNumber, attachService) ->
                attachService.batchDiscardDataHis(eventIds));
        this.otherPartServiceMap.forEach((entityNumber, attachService) ->
                attachService.batchDiscardDataHis(eventIds));
    }

    /**
     * 生效指定非列表数据历史数据
     *
     * @param eventIds
     */
    @Deprecated
    public void batchEffectBoDataHis(List<Long> eventIds) {
        // Only the services are called here. Unlike the two-argument overload, the event rows'
        // status is not changed.
        this.normalServiceMap.forEach((entityNum, attachService) ->
                attachService.batchEffectBoDataHis(eventIds));
        this.mainPartServiceMap.forEach((entityNum, attachService) ->
                attachService.batchEffectBoDataHis(eventIds));
        this.otherPartServiceMap.forEach((entityNum, attachService) ->
                attachService.batchEffectBoDataHis(eventIds));
    }

    /**
     * 生效指定非列表数据历史数据
     *
     * @param eventIdList
     * @param eventPageNumber
     */
    public void batchEffectBoDataHis(List<Long> eventIdList, String eventPageNumber) {
        // Runs main-part services first, then other-part, then plain, which differs from the order
        // used elsewhere.
        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchEffectBoDataHis(eventIdList);
        });
        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchEffectBoDataHis(eventIdList);
        });
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchEffectBoDataHis(eventIdList);
        });
        // Runs after every service has returned, so if a service throws, the events keep their old
        // status.
        effectEvent(eventIdList, eventPageNumber);
    }

    /**
     * 生效指定列表数据历史数据
     *
     * @param eventIdColl
     */
    @Deprecated
    public void batchEffectDataHis(List<Long> eventIdColl) {
        this.normalServiceMap.forEach((entityNum, attachService) ->
                attachService.batchEffectDataHis(eventIdColl));
        this.mainPartServiceMap.forEach((entityNum, attachService) ->
                attachService.batchEffectDataHis(eventIdColl));
        this.otherPartServiceMap.forEach((entityNum, attachService) ->
                attachService.batchEffectDataHis(eventIdColl));
    }

    /**
     * 生效指定列表数据历史数据
     *
     * @param eventIds
     * @param eventPageNum
     */
    public void batchEffectDataHis(List<Long> eventIds, String eventPageNum) {
        // Here the order is plain, main-part, other-part, unlike the Bo variant above, and the
        // events are marked afterwards.
        this.normalServiceMap.forEach((entityNumber, hrAttachService) -> {
            hrAttachService.batchEffectDataHis(eventIds);
        });
        this.mainPartServiceMap.forEach((entityNumber, hrAttachService) -> {
            hrAttachService.batchEffectDataHis(eventIds);
        });
        this.otherPartServiceMap.forEach((entityNumber, hrAttachService) -> {
            hrAttachService.batchEffectDataHis(eventIds);
        });
        effectEvent(eventIds, eventPageNum);
    }

    /**
     * 批量保存并生效列表数据历史数据
     *
     * @param historyOrgInfoMdoels
     */
    public void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // The converter overload that takes `hisEntityNumber` builds one history object for that
        // entity only, rather than a map over all registered entities.
        HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(this.entityType, this.mainEntityField);
        List<DynamicObject> newDys = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        DynamicObjectCollection eventColl = new DynamicObjectCollection();
        // Overwritten by each model, so all collected events are saved under the last model's
        // event entity name.
        String eventNumber = "";

        // Fetched before the loop because `setDataBoValue` needs the currently effective history
        // row of each main object at its prepare-effect date.
        Map<Long, Map<String, DynamicObject>> effectingHisDynamicObjectMap = getEffectingHisDynamicObjectMap(historyOrgInfoMdoels);

        for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
            DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
            eventNumber = eventDyn.getDataEntityType().getName();
            String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
            Long eventId = eventDyn.getLong("id");
            // A null or 0 id is replaced by a generated one. It is written back onto the caller's
            // event object, so the caller, "ce" and `saveEventDatas` all see the same id.
            if (eventId == null || eventId == 0L) {
                eventId = genEventId(eventNumber);
                eventDyn.set("id", eventId);
            }
            eventColl.add(eventDyn);
            DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
            DynamicObject newDyn = converter.assembleHistoryDynamicObjectFromDynamicObject(hisEntityNumber, modifiedDynObj);


            Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
            // Formatting and then parsing again keeps only the day. Example: a value at 15:30
            // becomes the same day at 00:00 in the default time zone.
            String prepareString = SDF.format(prepareEffectDate);
            try {
                Date date = SDF.parse(prepareString);
                newDyn.set("bsed", date);
            } catch (Exception e) {
                // If parsing fails, the error is only logged and "bsed" keeps whatever the
                // converter put there.
                logger.error(e.getMessage());
            }

            // "ce" holds the event id, tying the history row to the event saved below.
            newDyn.set("ce", eventId);
            //记录的bo取当前生效的历史实体数据的bo
            setDataBoValue(effectingHisDynamicObjectMap, hisEntityNumber, newDyn, modifiedDynObj);

            newDys.add(newDyn);
        }

        // Events are saved before the services run, so history rows never point at an event that
        // was not stored.
        saveEventDatas(eventColl, eventNumber);

        // Each map is checked in turn. Since a number lives in one map only, the rows are saved
        // and made effective at most once.
        if (this.normalServiceMap.get(hisEntityNumber) != null) {
            AbstractAttachService service = this.normalServiceMap.get(hisEntityNumber);
            service.batchSaveAndEffectDataHis(newDys);
        }
        if (this.mainPartServiceMap.get(hisEntityNumber) != null) {
            AbstractAttachService service = this.mainPartServiceMap.get(hisEntityNumber);
            service.batchSaveAndEffectDataHis(newDys);
        }
        if (this.otherPartServiceMap.get(hisEntityNumber) != null) {
            AbstractAttachService service = this.otherPartServiceMap.get(hisEntityNumber);
            service.batchSaveAndEffectDataHis(newDys);
        }
    }

    /**
     * Copies "bo" from the effective history row of the same main object and history entity, so
     * the new row continues that object's history. It needs an effective row for every model's
     * main id and this entity.
     */
    private void setDataBoValue(Map<Long, Map<String, DynamicObject>> effectingHisDynamicObjectMap,
                                String hisNumber, DynamicObject dyn, DynamicObject modifyDynObj) {
        Long objId = getMainEntityIdFromDyn(modifyDynObj);
        Map<String, DynamicObject> dynamicObjectMap = effectingHisDynamicObjectMap.get(objId);
        DynamicObject hisDynamicObject = dynamicObjectMap.get(hisNumber);
        Long bo = hisDynamicObject.getLong("bo");
        dyn.set("bo", bo);
    }

    /**
     * 获取生效的实体数据
     *
     * @param historyOrgInfoMdoels
     * @return
     */
    private Map<Long, Map<String, DynamicObject>> getEffectingHisDynamicObjectMap(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        // `objIds` keeps duplicate ids, but `bsedMap` keeps only the last model's date for a
        // repeated id, so each id is queried at one date.
        List<Long> objIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        Map<Long, Date> bsedMap = Maps.newHashMapWithExpectedSize(historyOrgInfoMdoels.size());
        historyOrgInfoMdoels.forEach(historyOrgInfoMdoel -> {
            DynamicObject modifiedInfoDyn = historyOrgInfoMdoel.getModifiedDynObj();
            Long objId = getMainEntityIdFromDyn(modifiedInfoDyn);

            objIds.add(objId);
            bsedMap.put(objId, modifiedInfoDyn.getDate(historyOrgInfoMdoel.getPrepareEffectDateFieldName()));
        });

        // Built from the facade's entity and main-entity field, so the query reads the same
        // registered history entities the services write.
        OrgHistoryHelper historyHelper = new OrgHistoryHelper(this.entityType, this.mainEntityField);
        List<EntityHisDynamicObjectModel> effectingModels = historyHelper.getEntityHistoryDynamicObjectByBsed(objIds, bsedMap);
        // Re-keyed by main entity id, then by history entity number.
        return changeHisDynListToMap(effectingModels);
    }

    /**
     * 批量物理删除历史数据
     *
     * @param boList
     */
    public void batchPhysicalDeletionDataHis(List<Long> boList) {
        // Every service gets the full bo list and the main-entity field name. No rows are built or
        // filtered here.
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchPhysicalDeletionDataHis(boList, this.mainEntityField);
        });
        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchPhysicalDeletionDataHis(boList, this.mainEntityField);
        });
        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchPhysicalDeletionDataHis(boList, this.mainEntityField);
        });
    }

    /**
     * 批量逻辑删除历史数据
     *
     * @param boList
     */
    public void batchLogicDeletionDataHis(List<Long> boList) {
        // Same fan-out as the physical delete. How a row is marked deleted is left to each
        // service.
        this.normalServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchLogicDeletionDataHis(boList, this.mainEntityField);
        });
        this.mainPartServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchLogicDeletionDataHis(boList, this.mainEntityField);
        });
        this.otherPartServiceMap.forEach((entityNumber, attachService) -> {
            attachService.batchLogicDeletionDataHis(boList, this.mainEntityField);
        });
    }

    /**
     * Loads the events by id, sets "status" to "1" on each and writes them back in one update.
     */
    private void effectEvent(List<Long> eventIds, String eventPageNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventPageNumber);
        // `toArray()` passes the ids as an `Object[]` to the load call.
        DynamicObject[] eventDys = serviceHelper.loadDynamicObjectArray(eventIds.toArray());
        Arrays.stream(eventDys).forEach(eventDyc -> {
            eventDyc.set("status", "1");
        });
        serviceHelper.updateDatas(eventDys);
    }

    /**
     * Creates one handler per registered model and keys it by history entity number. A number
     * registered twice keeps only the last handler.
     */
    private Map<String, AbstractAttachService> getAttachService() {
        Map<String, AbstractAttachService> attachServiceMap = new LinkedHashMap<>(this.historyEntityModels.size());
        for (HistoryEntityModel historyEntityModel : this.historyEntityModels) {
            String entityNumber = historyEntityModel.getHisEntityNumber();
            String hisHandleName = historyEntityModel.getHisHandlerName();
            // `hisHandleName` is a type name resolved by `HRTypesContainer`. The cast requires the
            // created object to be an `AbstractAttachService`.
            AbstractAttachService abstractAttachService = (AbstractAttachService) HRTypesContainer.createInstance(hisHandleName);
            // Gives the handler its history entity number and the names of its bsed, bsled and
            // version fields before it is stored.
            abstractAttachService.initHistoryProp(entityNumber, historyEntityModel.getBsedFieldName(),
                    historyEntityModel.getBsledFieldName(), historyEntityModel.getHisVerFieldName());
            attachServiceMap.put(entityNumber, abstractAttachService);
        }
        return attachServiceMap;
    }

    /**
     * For each model, this ensures an event id, converts the modified object into one history
     * object per registered entity, fills "bsed" and "bo", stamps "ce" and groups the objects by
     * entity number.
     */
    private Map<String, List<DynamicObject>> getHistoryDynamicObjectBeforeAddNewBoDatas(
            List<HistoryObjectInfoMdoel> hisOrgModels) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection eventDynCollection = new DynamicObjectCollection();

        HistoryEntityFieldValueConverter converter =
                new HistoryEntityFieldValueConverter(this.entityType, this.mainEntityField);
        String eventNo = "";
        for (HistoryObjectInfoMdoel hisOrgModel : hisOrgModels) {
            DynamicObject eventDyn = hisOrgModel.getEventDynObj();
            eventNo = eventDyn.getDataEntityType().getName();
            Long eventDynId = eventDyn.getLong("id");
            if (eventDynId == null || eventDynId == 0L) {
                eventDynId = genEventId(eventNo);
                eventDyn.set("id", eventDynId);
            }
            eventDynCollection.add(eventDyn);

            DynamicObject modifiedDynObj = hisOrgModel.getModifiedDynObj();
            Map<String, DynamicObject> dynMap =
                    converter.assembleHistoryDynamicObjectFromDynamicObject(modifiedDynObj);
            this.replenishHistoryDynamicObjectInfoBeforeAddNewBoData(dynMap, modifiedDynObj, hisOrgModel);

            for (HistoryEntityModel historyEntityModel : this.historyEntityModels) {
                String entityNumber = historyEntityModel.getHisEntityNumber();
                DynamicObject dyn = dynMap.get(entityNumber);
                // The same event id goes on every history object built from this model.
                dyn.set("ce", eventDynId);

                List<DynamicObject> dynList = result.get(entityNumber);
                if (dynList == null) {
                    dynList = new ArrayList<>();
                }
                dynList.add(dyn);
                result.put(entityNumber, dynList);
            }
        }
        // All events collected in the loop are saved in one call after the loop and before any
        // service sees the lists.
        saveEventDatas(eventDynCollection, eventNo);
        return result;
    }

    /**
     * Same as the Bo add builder, but it also gives each history object a new id and records it in
     * `vidMap` for the caller.
     */
    private Map<String, List<DynamicObject>> getHistoryDynamicObjectBeforeSaveNewBoDatas(
            List<HistoryObjectInfoMdoel> historyOrgInfoMdoels, Map<String, Object> vidMap) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection eventColl = new DynamicObjectCollection();
        HistoryEntityFieldValueConverter converter =
                new HistoryEntityFieldValueConverter(this.entityType, this.mainEntityField);
        String eventNumber = "";

        for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
            DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
            eventNumber = eventDyn.getDataEntityType().getName();
            Long eventId = eventDyn.getLong("id");
            if (eventId == null || eventId == 0L) {
                eventId = genEventId(eventNumber);
                eventDyn.set("id", eventId);
            }
            eventColl.add(eventDyn);
            DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
            Map<String, DynamicObject> dynMap =
                    converter.assembleHistoryDynamicObjectFromDynamicObject(modifiedDynObj);
            this.replenishHistoryDynamicObjectInfoBeforeAddNewBoData(dynMap, modifiedDynObj, historyOrgInfoModel);

            for (HistoryEntityModel historyEntityModel : this.historyEntityModels) {
                String entityNumber = historyEntityModel.getHisEntityNumber();
                DynamicObject dyn = dynMap.get(entityNumber);
                dyn.set("ce", eventId);

                List<DynamicObject> dynList = result.get(entityNumber);
                if (dynList == null) {
                    dynList = new ArrayList<>();
                }
                dynList.add(dyn);
                // Called after the object is added to the list. It changes the same object in
                // place, so the list entry carries the new id.
                setHisVid(vidMap, modifiedDynObj, dyn, entityNumber);
                result.put(entityNumber, dynList);
            }
        }
        saveEventDatas(eventColl, eventNumber);
        return result;
    }

    /**
     * 记录历史实体的id
     *
     * @param vidMap
     * @param modifiedDynObj
     * @param hisDyn
     * @param entityNumber
     */
    private void setHisVid(Map<String, Object> vidMap, DynamicObject modifiedDynObj, DynamicObject hisDyn, String entityNumber) {
        // The outer key is the modified object's id read as a string, and the inner map is history
        // entity number → new vid. Example: object 100 with entities h1 and h2 gives {"100": {h1:
        // v1, h2: v2}}.
        String number = modifiedDynObj.getString("id");
        // Vids come from the same ORM id generator as "bo", drawn for the history entity's number.
        Long vid = genEntityBo(entityNumber);
        hisDyn.set("id", vid);
        Object val = vidMap.get(number);

        if (val == null) {
            val = Maps.newHashMapWithExpectedSize(16);
        }
        ((Map) val).put(entityNumber, vid);
        vidMap.put(number, val);
    }

    protected void replenishHistoryDynamicObjectInfoBeforeAddNewBoData(Map<String, DynamicObject> dynamicMap,
                                                                       DynamicObject modifiedDynamicObj,
                                                                       HistoryObjectInfoMdoel hisOrgInfoModel) {
        // Created for each call, so "bo" values are shared only between the history objects of one
        // modified object.
        Map<String, Long> newBoMap = new HashMap<>();
        // `Collectors.toMap` throws `IllegalStateException` if two models share a history entity
        // number.
        Map<String, HistoryEntityModel> modelMap = changeHisModelListToMap(this.historyEntityModels);
        dynamicMap.forEach((entityNum, dynamic) -> {
            String prepEffectDateFieldName = hisOrgInfoModel.getPrepareEffectDateFieldName();
            Date prepEffectDate = modifiedDynamicObj.getDate(prepEffectDateFieldName);
            // Cuts the prepare-effect date to the day, the same way as
            // `batchSaveAndEffectDataHis`.
            String prepString = SDF.format(prepEffectDate);
            try {
                Date prepDate = SDF.parse(prepString);
                dynamic.set("bsed", prepDate);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }

            Long bo = dynamic.getLong("bo");
            // An existing non-zero "bo" is kept, and only objects without one get a value.
            if (bo == null || bo == 0L) {
                HistoryEntityModel model = modelMap.get(entityNum);
                // History entities whose models share an index get the same new "bo". Example: h1
                // and h2 both have index "A" and no bo; the first one reached generates X and
                // stores it under "A", and the other reuses X.
                String index = model.getIndex();
                Long newBo = newBoMap.get(index);
                if (newBo == null || newBo == 0L) {
                    // The first id for an index is generated from whichever entity number
                    // `dynamicMap` yields first.
                    newBo = genEntityBo(entityNum);
                    dynamic.set("bo", newBo);
                    newBoMap.put(index, newBo);
                } else {
                    dynamic.set("bo", newBo);
                }
            }
        });
    }


    /**
     * Builds rows only where the data differs from the current history. It first reads the
     * effective rows at each prepare-effect date, then reads fallback rows for ids with none, then
     * compares each model against both.
     */
    private Map<String, List<DynamicObject>> getHistoryDynamicObjectBeforeAddNewDatas(
            List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        List<Long> objIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        Map<Long, Date> bsedMap = Maps.newHashMapWithExpectedSize(historyOrgInfoMdoels.size());
        historyOrgInfoMdoels.forEach(historyOrgInfoMdoel -> {
            DynamicObject modifiedInfoDyn = historyOrgInfoMdoel.getModifiedDynObj();
            Long objId = getMainEntityIdFromDyn(modifiedInfoDyn);

            objIds.add(objId);
            bsedMap.put(objId, modifiedInfoDyn.getDate(historyOrgInfoMdoel.getPrepareEffectDateFieldName()));
        });

        OrgHistoryHelper historyHelper = new OrgHistoryHelper(this.entityType, this.mainEntityField);
        List<EntityHisDynamicObjectModel> effectingModels = historyHelper.getEntityHistoryDynamicObjectByBsed(objIds, bsedMap);
        Map<Long, Map<String, DynamicObject>> effectingHisDynamicObjectMap = changeHisDynListToMap(effectingModels);

        List<Long> addHisDataIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
        objIds.forEach(objId -> {
            if (!effectingHisDynamicObjectMap.containsKey(objId)) {
                addHisDataIds.add(objId);
            }
        });
        // The second argument is passed to the helper unchanged.
        List<EntityHisDynamicObjectModel> addNewHisEffectingModels = historyHelper.getEntityHistoryDynamicObjectByOrgIds(addHisDataIds, "1");
        Map<Long, Map<String, DynamicObject>> addNewHisEffectingHisDynamicObjectMap = changeHisDynListToMap(addNewHisEffectingModels);

        Map<String, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection eventColl = new DynamicObjectCollection();

        HistoryEntityFieldValueConverter converter =
                new HistoryEntityFieldValueConverter(this.entityType, this.mainEntityField);
        // Reads the registry again by `entityType`, the same key the constructor used to fill
        // `historyEntityModels`.
        List<HistoryEntityModel> entityHistoryList = HistoryEntityRegister.getEntityHistoryList(this.entityType);
        String eventNumber = "";
        for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
            // Keeps the event entity name returned for the last model, under which all collected
            // events are then saved.
            eventNumber = setHisOrgModel(
                    effectingHisDynamicObjectMap,
                    addNewHisEffectingHisDynamicObjectMap,
                    result, eventColl, converter,
                    entityHistoryList,
                    historyOrgInfoModel);
        }
        saveEventDatas(eventColl, eventNumber);
        return result;
    }

    /**
     * Handles one model: it ensures an event id, assembles history objects, compares them with the
     * effective and fallback rows, sets "bsed" and groups the resulting objects by entity number
     * into `result`.
     */
    private String setHisOrgModel(Map<Long, Map<String, DynamicObject>> effectingHisDynamicObjectMap,
                                  Map<Long, Map<String, DynamicObject>> addNewHisEffectingHisDynamicObjectMap,
                                  Map<String, List<DynamicObject>> result,
                                  DynamicObjectCollection eventColl,
                                  HistoryEntityFieldValueConverter converter,
                                  List<HistoryEntityModel> entityHistoryList,
                                  HistoryObjectInfoMdoel historyOrgInfoModel) {
        DynamicObject eventDyn = historyOrgInfoModel.getEventDynObj();
        String eventNumber = eventDyn.getDataEntityType().getName();
        Long eventId = eventDyn.getLong("id");
        // The id is generated and written to the event even when no row follows, so the caller's
        // event object carries an id that may never be saved.
        if (eventId == null || eventId == 0L) {
            eventId = genEventId(eventNumber);
            eventDyn.set("id", eventId);
        }
        DynamicObject modifiedDynObj = historyOrgInfoModel.getModifiedDynObj();
        Map<String, DynamicObject> newDynMap = converter.assembleHistoryDynamicObjectFromDynamicObject(modifiedDynObj, entityHistoryList);

        Long orgId = getMainEntityIdFromDyn(modifiedDynObj);
        Map<String, DynamicObject> effectingHisDynMap = effectingHisDynamicObjectMap.get(orgId);
        Map<String, DynamicObject> addNewDataHisEffectingHisDynMap = addNewHisEffectingHisDynamicObjectMap.get(orgId);

        // The returned map holds only the history objects to write, keyed by entity number. Either
        // lookup map may give null for this id.
        Map<String, DynamicObject> historyDynamicObjectMap =
                HistoryEntityUtils.compareHistoryDynamicObject(newDynMap,
                        effectingHisDynMap, entityHistoryList, addNewDataHisEffectingHisDynMap);
        // Only "bsed" is set here. Unlike the Bo path, "bo" is not generated.
        this.replenishHistoryDynamicObjectInfoBeforeAddNewData(historyDynamicObjectMap, modifiedDynObj, historyOrgInfoModel);
        // The event is queued for saving only when at least one history object was produced, so an
        // unchanged model creates no event row.
        if (historyDynamicObjectMap.size() > 0) {
            eventColl.add(eventDyn);
        }
        for (Map.Entry<String, DynamicObject> entityEntry : historyDynamicObjectMap.entrySet()) {
            DynamicObject dyn = entityEntry.getValue();
            dyn.set("ce", eventId);

            List<DynamicObject> dynList = result.get(entityEntry.getKey());
            if (dynList == null) {
                dynList = new ArrayList<>();
            }
            dynList.add(dyn);
            result.put(entityEntry.getKey(), dynList);
        }
        return eventNumber;
    }

    /**
     * Saves only the events that are not already stored. Example: ids {1, 2, 3} with 2 already
     * stored saves 1 and 3.
     */
    private void saveEventDatas(DynamicObjectCollection eventColl, String eventNumber) {
        Set<Long> eventIdSet = new HashSet<>();
        Map<Long, DynamicObject> eventDycMap = new HashMap<>();
        for (DynamicObject eventDyn : eventColl) {
            Long eventId = eventDyn.getLong("id");
            eventIdSet.add(eventId);
            // When two events share an id, the last one in the collection is the one saved.
            eventDycMap.put(eventId, eventDyn);
        }
        HRBaseServiceHelper helperService = new HRBaseServiceHelper(eventNumber);
        QFilter idFilter = new QFilter("id", "in", eventIdSet);
        DynamicObject[] oldEventDys = helperService.query(new QFilter[]{idFilter});
        List<Long> oldEventIds = new ArrayList<>();
        Arrays.stream(oldEventDys).forEach(oldEventDyn -> {
            oldEventIds.add(oldEventDyn.getLong("id"));
        });
        DynamicObjectCollection dynamic = new DynamicObjectCollection();
        eventIdSet.forEach(eventIdItem -> {
            // `eventIdSet` already removes duplicates, so each new event is saved once.
            if (!oldEventIds.contains(eventIdItem)) {
                dynamic.add(eventDycMap.get(eventIdItem));
            }
        });
        // The save runs even when every event already exists and the collection is empty.
        helperService.save(dynamic);
    }

    /**
     * A reference object yields its "id"; any other non-null value is cast to `Long`. A null
     * object or null field yields 0L.
     */
    private Long getMainEntityIdFromDyn(DynamicObject modifiedInfoDyn) {
        if (modifiedInfoDyn != null) {
            Object obj = modifiedInfoDyn.get(this.mainEntityField);
            if (obj instanceof DynamicObject) {
                return ((DynamicObject) obj).getLong("id");
            } else if (obj != null) {
                return (Long) obj;
            }
        }
        return 0L;
    }

    protected void replenishHistoryDynamicObjectInfoBeforeAddNewData(Map<String, DynamicObject> dynMap,
                                                                     DynamicObject modifiedDynObj,
                                                                     HistoryObjectInfoMdoel historyOrgInfoModel) {
        // Only "bsed" is changed. Other fields stay as the compare step left them.
        dynMap.forEach((entityNumber, dyn) -> {
            String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
            Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
            String prepareString = SDF.format(prepareEffectDate);
            try {
                Date date = SDF.parse(prepareString);
                dyn.set("bsed", date);
            } catch (Exception e) {
                // A parse failure is logged with its stack trace, and "bsed" is left unchanged for
                // that entity.
                logger.error("EntityHistoryFacade replenishHistoryDynamicObjectInfoBeforeAddNewData error", e);
            }
        });
    }

    /**
     * Indexes helper results by main entity id. If two results share an id, the later one replaces
     * the earlier.
     */
    private Map<Long, Map<String, DynamicObject>> changeHisDynListToMap(List<EntityHisDynamicObjectModel> entityHisDynamicObjectModels) {
        Map<Long, Map<String, DynamicObject>> entityHisDynamicObjectMap = new HashMap<>();
        entityHisDynamicObjectModels.forEach(entityHisDynamicObjectModel -> {
            Long orgId = entityHisDynamicObjectModel.getOrgId();
            Map<String, DynamicObject> entityHisDynMap = entityHisDynamicObjectModel.getEntityHisDynMap();
            entityHisDynamicObjectMap.put(orgId, entityHisDynMap);
        });
        return entityHisDynamicObjectMap;
    }

    private Map<String, HistoryEntityModel> changeHisModelListToMap(List<HistoryEntityModel> models) {
        // Keyed by history entity number. A repeated number makes `toMap` throw instead of
        // silently choosing one model.
        return models.stream().collect(Collectors.toMap(model -> model.getHisEntityNumber(), Function.identity()));
    }

    private static long genEventId(String eventNumber) {
        // Draws a long id from the ORM generator for the event entity name.
        return ORM.create().genLongId(eventNumber);
    }

    private static long genEntityBo(String entityNumber) {
        // Used for new "bo" values and for new history row ids (vids), in both cases drawn for the
        // history entity's number.
        return ORM.create().genLongId(entityNumber);
    }

}
