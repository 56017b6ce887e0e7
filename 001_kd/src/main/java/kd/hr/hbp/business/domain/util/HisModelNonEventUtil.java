/*
 * Records a non-event save of history-model data as an event by building three kinds of linked
 * rows. It writes one event, one business-event row per saved object, and one history-event row
 * per related version that effectRelMap lists under that object's id. The public entry picks the
 * event group registered for the entity, or else the default group of the entity's app.
 * saveEventGroup then generates ids, builds every row in memory and saves the event, then the
 * business events, then the history events. The event id is returned under "eventId" and is also
 * put in the "hbp" app cache. getRelToEventMap builds the per-version map shape that those lists
 * hold.
 */
package kd.hr.hbp.business.domain.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.EventGroupService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 非事件到事件SaveUtil
 */
public class HisModelNonEventUtil {

    private static final Log LOGGER = LogFactory.getLog(HisModelNonEventUtil.class);

    /**
     * 通过反写事件的方式对实体的业务快照进行处理 非事件驱动处理关联数据
     * @param entityNumber
     * @param dynamicObjects
     * @param effectRelMap 关联数据
     * @return
     */
    public static Map<String,Object> saveNonDatasEvent(String entityNumber, DynamicObject[] dynamicObjects,
                                                       Map<Object, Object> effectRelMap) {
        // Passing 0L makes getNewEventDy generate a fresh event id instead of loading an existing
        // event.
        return saveNonDatasEvent(entityNumber, dynamicObjects, effectRelMap, 0L);
    }

    /**
     * 通过反写事件的方式对实体的业务快照进行处理 非事件驱动处理关联数据
     * @param entityNumber
     * @param dynamicObjects
     * @param effectRelMap 关联数据
     * @param eventId 事件id
     * @return
     */
    public static Map<String,Object> saveNonDatasEvent(String entityNumber, DynamicObject[] dynamicObjects,
                                                       Map<Object, Object> effectRelMap, Long eventId) {
        // One timestamp is taken here and passed down, so the event, business-event and
        // history-event rows all carry the same operation time.
        Date operationDate = new Date();
        List<String> entityNumberList = Lists.newArrayListWithExpectedSize(16);
        entityNumberList.add(entityNumber);
        Map<String,DynamicObject> eventGroupMap = EventGroupService.getInstance().getEntityToEventMap(entityNumberList);
        // When the entity has no group of its own, the lookup falls back to the default group of
        // the app the entity belongs to.
        if (MapUtils.isEmpty(eventGroupMap)) {
            Map<String, String> entityToAppMap = EventGroupService.getInstance().getEntityToAppMap(entityNumberList);
            eventGroupMap = EventGroupService.getInstance().getAppDefaultEventMap(entityToAppMap);
        }
        Collection<DynamicObject> eventGroupDys = eventGroupMap.values();
        // If neither lookup yields a group, this throws with a message naming the entity and its
        // app.
        if (CollectionUtils.isEmpty(eventGroupDys)) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体%1$s和应用%2$s都未注册事务组，请补充",
                    "HisModelEvent_1","hrmp-hbp-business", new Object[0]), entityNumber,
                    EventGroupService.getInstance().getEntityToAppMap(entityNumberList).get(entityNumber)));
        }
        return saveEventGroup(entityNumber, eventGroupDys, dynamicObjects, effectRelMap,eventId, operationDate);
    }

    private static Map<String,Object> saveEventGroup(String entityNumber, Collection<DynamicObject> eventGroupDys,
                                                     DynamicObject[] dynamicObjects,Map<Object, Object> effectRelMap,
                                                     Long eventId,Date operationDate) {
        Map<String,Object> returnMap = Maps.newHashMapWithExpectedSize(16);
        LOGGER.info("saveEventGroup-effectRelMap : {}",effectRelMap);
        // Only the first group is used; with several groups, the iteration order of the map's
        // values decides which one.
        DynamicObject eventGroup = eventGroupDys.iterator().next();
        DynamicObject eventDy = eventGroup.getDynamicObject("evententity");
        String eventEntityNumber = eventDy.getString("number");
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventEntityNumber);
        DynamicObject saveEventDy = getNewEventDy(eventHelper,eventId,effectRelMap,operationDate);
        /**
         *保存一下event的Id,供调用方可以按照key值直接拿到 key值的规则为HismodelEventId_实体编码_使用缓存key后缀
         */
        String nonEventIdKey = String.format("HismodelEventId_%s_%s", entityNumber, HisModelImportUtil.getImportCacheKeySuffix());
        // The id is cached before any row is saved, under a key built from the entity number and
        // the import cache key suffix.
        HRAppCache.get("hbp").put(nonEventIdKey, saveEventDy.getLong("id"));
        LOGGER.info("saveEventGroup-saveEventDy : {}",saveEventDy);

        DynamicObject busiEventDy = eventGroup.getDynamicObject("busevententity");
        String busiEventEntityNumber = busiEventDy.getString("number");
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(busiEventEntityNumber);
        DynamicObjectCollection busiEventCol = new DynamicObjectCollection();

        DynamicObject hisEventDy = eventGroup.getDynamicObject("hisevententity");
        String hisEventEntityNumber = hisEventDy.getString("number");
        HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(hisEventEntityNumber);
        DynamicObjectCollection hisEventCol = new DynamicObjectCollection();

        ORM orm = ORM.create();
        // One business-event id per input object, indexed in step with dynamicObjects.
        long[] busiEventDyIds = orm.genLongIds(busiEventHelper.getEntityName(),dynamicObjects.length);
        // The first pass counts related versions across all objects so history-event ids can be
        // generated in one batch; objects with 2, 0 and 3 entries give size 5.
        int size = 0;
        for (int i=0; i < dynamicObjects.length; i++) {
            // effectRelMap is keyed by each object's long id, and its values are read as lists of
            // maps; a missing or empty entry adds nothing.
            List<Map<String, Object>> relMapLists = (List<Map<String, Object>>)effectRelMap.get(dynamicObjects[i].getLong("id"));
            if (!CollectionUtils.isEmpty(relMapLists)){
                size += relMapLists.size();
            }
        }
        long[] hisEventDyIds = orm.genLongIds(hisEventHelper.getEntityName(),size);
        // num walks hisEventDyIds across all objects, so in the example above ids 0–1 go to the
        // first object's versions and 2–4 to the third's.
        int num = 0;
        for (int i=0; i < dynamicObjects.length; i++) {
            DynamicObject saveBusiEventDy = getNewBusiEventDy(dynamicObjects[i], busiEventHelper, entityNumber, saveEventDy.getLong("id"),
                    busiEventDyIds[i], operationDate);
            busiEventCol.add(saveBusiEventDy);
            List<Map<String, Object>> relMapLists = (List<Map<String, Object>>)effectRelMap.get(dynamicObjects[i].getLong("id"));
            if (!CollectionUtils.isEmpty(relMapLists)){
                for (int j=0; j < relMapLists.size(); j++) {
                    DynamicObject saveHisEventDy = getNewHisEventDy(relMapLists.get(j), hisEventHelper, saveBusiEventDy,
                            hisEventDyIds[num], operationDate);
                    hisEventCol.add(saveHisEventDy);
                    num++;
                }
            }
        }
        // The event is saved first, then the business events that reference it, then the history
        // events that reference those.
        eventHelper.saveOne(saveEventDy);
        busiEventHelper.save(busiEventCol);
        hisEventHelper.save(hisEventCol);
        returnMap.put("eventId",saveEventDy.getLong("id"));
        return returnMap;
    }

    private static DynamicObject getNewEventDy(HRBaseServiceHelper eventHelper,Long eventId, Map<Object, Object> effectRelMap,
                                               Date operationDate){
        // For a non-null, non-zero eventId the existing event is loaded and its operate info,
        // modify info, batch type and event type are refreshed. If no row matches, control falls
        // through and a new event is created with that same id.
        if(!Objects.isNull(eventId) && eventId != 0){
            QFilter qFilter = new QFilter("id", "=", eventId);
            DynamicObject saveEventDy = eventHelper.loadDynamicObject(qFilter);
            if(!HRObjectUtils.isEmpty(saveEventDy)){
                DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveEventDy,operationDate);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(saveEventDy);
                // effectRelMap also carries option keys next to the id-keyed lists; each absent
                // option defaults to "1".
                saveEventDy.set("eventbatchtype",Objects.isNull(effectRelMap.get("eventbatchtype"))?"1":effectRelMap.get("eventbatchtype"));
                saveEventDy.set("eventtype",Objects.isNull(effectRelMap.get("eventtype"))?"1":effectRelMap.get("eventtype"));
                return saveEventDy;
            }
        }else{
            // A null or zero eventId gets a newly generated id.
            ORM orm = ORM.create();
            eventId = orm.genLongId(eventHelper.getEntityName());
        }
        // Unlike the loaded path, a new event always gets eventtype "1", and executeway is taken
        // from effectRelMap.
        DynamicObject saveEventDy = eventHelper.generateEmptyDynamicObject();
        saveEventDy.set("id", eventId);
        saveEventDy.set("eventtype", "1");
        saveEventDy.set("executeway", Objects.isNull(effectRelMap.get("executeway"))?"1":effectRelMap.get("executeway"));
        saveEventDy.set("status", "1");
        saveEventDy.set("eventbatchtype",Objects.isNull(effectRelMap.get("eventbatchtype"))?"1":effectRelMap.get("eventbatchtype"));
        DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveEventDy,operationDate);
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveEventDy,operationDate);
        return saveEventDy;
    }

    /**
     * A history-event row stores the version's id as vid and its datastatus as prestatus, and
     * links to the business event through its id.
     */
    private static DynamicObject getNewHisEventDy(Map<String, Object> relMap,HRBaseServiceHelper hisEventHelper,
                                                  DynamicObject saveBusiEventDy,long hisEventDyId,Date operationDate){
        DynamicObject saveHisEventDy = hisEventHelper.generateEmptyDynamicObject();
        saveHisEventDy.set("id", hisEventDyId);
        saveHisEventDy.set("prestatus", relMap.get("datastatus"));
        saveHisEventDy.set("vid", relMap.get("id"));
        saveHisEventDy.set("busievent", saveBusiEventDy.get("id"));
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveHisEventDy,operationDate);
        return saveHisEventDy;
    }

    /**
     * A business-event row links one saved object, by its boid and the source entity number, to
     * the event.
     */
    private static DynamicObject getNewBusiEventDy(DynamicObject dy,HRBaseServiceHelper busiEventHelper,
                                                   String entityNumber, Long newEventId,long busiEventDyId,Date operationDate){
        DynamicObject saveBusiEventDy = busiEventHelper.generateEmptyDynamicObject();
        saveBusiEventDy.set("id", busiEventDyId);
        saveBusiEventDy.set("sourceentity", entityNumber);
        saveBusiEventDy.set("boid", dy.get("boid"));
        saveBusiEventDy.set("isbusinesseventbo", "2");
        saveBusiEventDy.set("event", newEventId);
        saveBusiEventDy.set("status", "1");
        DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveBusiEventDy,operationDate);
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveBusiEventDy,operationDate);
        return saveBusiEventDy;
    }

    /**
     * Builds the map form of one related version; getNewHisEventDy reads its id as vid and its
     * datastatus as prestatus.
     */
    public static Map<String, Object> getRelToEventMap(DynamicObject dy){
        Map<String, Object> relMap = Maps.newHashMapWithExpectedSize(16);
        relMap.put("id",dy.getLong("id"));
        relMap.put("datastatus",dy.getString("datastatus"));
        return relMap;
    }
}
