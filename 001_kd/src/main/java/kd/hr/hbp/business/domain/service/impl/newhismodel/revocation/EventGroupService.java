/*
 * Works out which event-record entity and which event id a revocation request uses, and builds
 * batch lookup maps from entities to event entities, from entities to business apps, and from apps
 * to their default event entity. With an explicit event id, getEventTableByNumber tries the event
 * group number, then the registered entity number, then the app id; without one, the first
 * revocation item's entity is resolved through HisModelEventDataService. The entity-to-app map's
 * values are the app ids that getAppDefaultEventMap queries, so those two run in that order. One
 * shared instance is handed out by getInstance.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.revocation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class EventGroupService {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so that no thread sees a
     * reference to a partly constructed instance.
     */
    private static volatile EventGroupService eventGroupService = null;

    /**
     * 单例模式
     *
     * @return EventGroupService
     */
    public static EventGroupService getInstance() {
        if (eventGroupService == null) {
            synchronized (EventGroupService.class) {
                // The second null check inside the lock stops two threads that both passed the
                // outer check from each creating an instance.
                if (eventGroupService == null) {
                    eventGroupService = new EventGroupService();
                }
            }
        }
        return eventGroupService;
    }

    private static final Log LOGGER = LogFactory.getLog(EventGroupService.class);

    /**
     * 根据事件发起不同的动态实体ID,获取对应事件记录表的动态实体对象
     *
     * @param hisTransRevocationListBo
     * @return 事件记录表的动态实体对象
     */
    public DynamicObject getEventTableByNumber(HisTransRevocationListBo hisTransRevocationListBo) {
        /**
         * 这里 传入的 可能是eventId 也可能 是 事件集名称 或者 实体编码 或者应用id
         */
        Long eventId = hisTransRevocationListBo.getEventId();
        // An event id of 0 is treated like null, so the request falls through to the first-item
        // lookup below.
        if (eventId != null && eventId != 0) {
            // 直接获取事件集信息
            String eventGroupNumber = hisTransRevocationListBo.getEventGroupNumber();
            // The keys are tried in a fixed order and the first non-null one wins; a group number
            // takes priority even when an entity number or app id is also set.
            if (eventGroupNumber != null) {
                return HisEventEntityRepository.getEventTableByNumber(eventGroupNumber);
            }

            //根据实体编码获取事件集
            String entityNumber = hisTransRevocationListBo.getResisterEventGroupEntityNumber();
            if (entityNumber != null) {
                //根据 实体获取对应的事件 注册表的 事件实体配置
                return HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
            }

            //根据业务应用查找事件集
            String appId = hisTransRevocationListBo.getResisterEventGroupAppId();
            if (appId != null) {
                //根据应用ID获取 默认事件
                DynamicObject dyAppEvent = HisCommonEntityRepository.getAppDefaultEventDy(appId);
                if (!HRObjectUtils.isEmpty(dyAppEvent)) {
                    // Only the event entity referenced by the app's default event record is
                    // returned, not the record itself.
                    return dyAppEvent.getDynamicObject("evententity");
                }
            }
            // With an explicit event id but no group number, entity number or app id, the result
            // is null; the revocation item list is not consulted in this case.
            return null;
        }

        // 未指定事件ID时，根据第一条撤销数据的实体获取事件集
        List<HisTransRevocationBo> hisTransRevocationBoList = hisTransRevocationListBo.getListHisTransRevocationBo();
        if (CollectionUtils.isEmpty(hisTransRevocationBoList)) {
            return null;
        }
        // Only the first item's entity decides the event table for the whole batch; the other
        // items are not examined.
        HisTransRevocationBo hisTransRevocationBo = hisTransRevocationBoList.get(0);
        return HisModelEventDataService.getInstance().getEventGroupDyByEntity(hisTransRevocationBo.getEntityNumber());
    }

    /**
     *
     * @param hisTransRevocationListBo
     * @return 事件Id
     */
    public Long getEventId(HisTransRevocationListBo hisTransRevocationListBo) {
        Long eventId = hisTransRevocationListBo.getEventId();
        // This follows the same rule as getEventTableByNumber: a non-zero explicit id wins,
        // otherwise the first item's id is returned, and that id may itself be null.
        if (eventId != null && eventId != 0) {
            return eventId;
        }
        List<HisTransRevocationBo> hisTransRevocationBoList = hisTransRevocationListBo.getListHisTransRevocationBo();
        if (CollectionUtils.isEmpty(hisTransRevocationBoList)) {
            return null;
        }
        return hisTransRevocationBoList.get(0).getEventId();
    }

    /**
     *
     * @param busiEventHelper 业务对象事件动态实体服务助手
     * @param eventId 事件ID
     * @return 是否部分撤销
     */
    public boolean isPartRevocation(HRBaseServiceHelper busiEventHelper, Long eventId) {
        // The event counts as partly handled when any business event row for it has a status other
        // than already executed. For example, two rows, one executed and one not, return true; if
        // every row is executed, the result is false.
        QFilter[] qFilters = {
                new QFilter("event", "=", eventId),
                new QFilter("status", "!=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
        };
        return busiEventHelper.isExists(qFilters);
    }

    /**
     * 批量获取实体与事件的映射关系
     *
     * @param entityNumberList
     * @return entityNumber → evententity Dy
     */
    public Map<String, DynamicObject> getEntityToEventMap(List<String> entityNumberList) {
        // The result is keyed by each row's entity.id string, not by position in the input list.
        // Rows lacking either the entity id or the event entity are dropped.
        DynamicObject[] hisModelRegDys = HisCommonEntityRepository.getEntityToEventDys(entityNumberList);

        // 同时解析 entity 和 evententity
        return filterHisModelRegDys(hisModelRegDys);
    }

    /**
     * 批量获取实体与业务应用的映射关系
     *
     * @param entityNumberList
     * @return entityNumber → appId
     */
    public Map<String, String> getEntityToAppMap(List<String> entityNumberList) {
        // 批量获取 bizappid
        DynamicObject[] entityToAppDys = HisCommonEntityRepository.getEntityToAppDys(entityNumberList);

        // This loop only logs each row's app id and changes nothing.
        for (DynamicObject entityToAppDy : entityToAppDys) {
            LOGGER.info("hismodelImport_getEntityToAppMap entityToAppDy: {}", entityToAppDy.getString("bizappid.id"));
        }

        // 过滤无效数据
        Map<String, String> map = filterEntityToAppDys(entityToAppDys);

        LOGGER.info("hismodelImport_getEntityToAppMap entityNumberList: {}, filterEntityToAppDys: {}", entityNumberList, map);

        return map;
    }

    /**
     * 批量获取应用与默认事件的映射关系
     *
     * @param entityToAppMap
     * @return appId → evententity Dy
     */
    public Map<String, DynamicObject> getAppDefaultEventMap(Map<String, String> entityToAppMap) {
        // 批量获取 actionapp,evententity
        DynamicObject[] appDefaultEventDys = HisCommonEntityRepository.getAppDefaultEventDys(entityToAppMap.values().toArray(new String[0]));

        // If two entities share an app, the same app id is passed to the repository twice.
        return filterAppDefaultEventDys(appDefaultEventDys);
    }

    private Map<String, DynamicObject> filterHisModelRegDys(DynamicObject[] hisModelRegDys) {
        List<DynamicObject> filterHisModelRegDys = Stream
                .of(hisModelRegDys)
                .filter(
                        dy -> HRStringUtils.isNotEmpty(dy.getString("entity.id"))
                                && !HRObjectUtils.isEmpty(dy.getDynamicObject("evententity"))
                )
                .collect(Collectors.toList());

        // The merge function keeps the first row's event entity when two rows share an entity id,
        // so duplicates do not raise an error.
        return filterHisModelRegDys
                .stream()
                .collect(Collectors
                        .toMap(
                                entityDy -> entityDy.getString("entity.id"),
                                evententityDy -> evententityDy.getDynamicObject("evententity"),
                                (pre, next) -> pre
                        )
                );
    }

    private Map<String, String> filterEntityToAppDys(DynamicObject[] entityToAppDys) {
        List<DynamicObject> filterEntityDys = Stream
                .of(entityToAppDys)
                .filter(
                        dy -> HRStringUtils.isNotEmpty(dy.getString("id"))
                                && HRStringUtils.isNotEmpty(dy.getString("bizappid.id"))
                )
                .collect(Collectors.toList());


        // There is no merge function here, so Collectors.toMap throws IllegalStateException if two
        // filtered rows share the same id.
        return filterEntityDys
                .stream()
                .collect(Collectors
                        .toMap(
                                entityDy -> entityDy.getString("id"),
                                appDy -> appDy.getString("bizappid.id")
                    )
                );
    }

    private Map<String, DynamicObject> filterAppDefaultEventDys(DynamicObject[] appDefaultEventDys) {
        List<DynamicObject> filterAppDefaultEventDys = Stream
                .of(appDefaultEventDys)
                .filter(
                        dy -> HRStringUtils.isNotEmpty(dy.getString("actionapp.id"))
                                && !HRObjectUtils.isEmpty(dy.getDynamicObject("evententity"))
                )
                .collect(Collectors.toList());

        // Keys are actionapp.id values. Two filtered rows for the same app make Collectors.toMap
        // throw IllegalStateException because no merge function is given.
        return filterAppDefaultEventDys
                .stream()
                .collect(Collectors
                        .toMap(
                                dy -> dy.getString("actionapp.id"),
                                evententityreDy -> evententityreDy.getDynamicObject("evententity")
                    )
                );
    }

}
